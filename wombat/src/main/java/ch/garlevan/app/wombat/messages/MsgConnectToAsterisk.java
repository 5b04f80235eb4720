package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.Msg;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/**
 * Connection command to connect to an asterisk server
 *
 */
public class MsgConnectToAsterisk extends MsgCustom {

    /**
     * All fields stay null or 0 until set, so the two-argument-free constructor yields an unusable
     * target.
     */
    private String server;
    private int port;
    private String username;
    private String password;
    private int nMessagesPerSlot;
    private int slotLengthMs;

    public MsgConnectToAsterisk() {
    }

    @Override
    public String toString() {
        // The password is masked so log output never carries it.
        return super.toString() +
                " MsgConnectToAsterisk " +
                " S:" + getServer() +
                ":" + getPort() +
                " U:" + getUsername() +
                " P:***" +
                " Msgs:" + getnMessagesPerSlot() +
                "/" + getSlotLengthMs() + "ms";
    }

    /**
     * Defaults to 1 message per 100 ms slot.
     */
    public static Msg build(PID fromPid, PID toPid, String server, int port, String username, String password) {
        return build(fromPid, toPid, server, port, username, password, 1, 100);
    }

    /**
     * The pair nMessagesPerSlot and slotLengthMs is passed through unchecked; zero or negative
     * values are not rejected here.
     */
    public static MsgConnectToAsterisk build(PID fromPid, PID toPid, String server, int port, String username, String password,
            int nMessagesPerSlot, int slotLengthMs) {

        MsgConnectToAsterisk m = new MsgConnectToAsterisk();
        m.setRecipients(fromPid, toPid);
        m.setServer(server);
        m.setPort(port);
        m.setUsername(username);
        m.setPassword(password);
        // With the defaults, 1 message every 100 ms gives about 10 messages per second.
        m.setnMessagesPerSlot(nMessagesPerSlot);
        m.setSlotLengthMs(slotLengthMs);

        return m;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the nMessagesPerSlot
     */
    public int getnMessagesPerSlot() {
        return nMessagesPerSlot;
    }

    /**
     * @param nMessagesPerSlot the nMessagesPerSlot to set
     */
    public void setnMessagesPerSlot(int nMessagesPerSlot) {
        this.nMessagesPerSlot = nMessagesPerSlot;
    }

    /**
     * @return the slotLengthMs
     */
    public int getSlotLengthMs() {
        return slotLengthMs;
    }

    /**
     * @param slotLengthMs the slotLengthMs to set
     */
    public void setSlotLengthMs(int slotLengthMs) {
        this.slotLengthMs = slotLengthMs;
    }
}
