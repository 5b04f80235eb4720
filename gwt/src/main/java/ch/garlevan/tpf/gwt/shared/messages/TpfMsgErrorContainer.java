package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class TpfMsgErrorContainer implements IsSerializable {

    /** This is the exception as text */
    public String errorText= "";

    /** An hopefully more unique ID */
    public String plex= "";

    /** The licensee */
    public String licensee= "";

}
