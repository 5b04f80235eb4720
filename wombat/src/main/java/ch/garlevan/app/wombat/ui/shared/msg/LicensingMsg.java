/*
 * Carries a license key to be added or deleted, plus a list of LicenseInfo records and other
 * fields that build leaves at their defaults. The private build sets the panel, the lock flag, the
 * key and the direction. buildAdd and buildDel differ only in passing true or false for isAdd.
 */
package ch.garlevan.app.wombat.ui.shared.msg;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class LicensingMsg extends TpfMsg implements IsSerializable {

    /**
     * All license details except the channel count are kept as strings, not parsed dates or enums.
     */
    public static class LicenseInfo implements IsSerializable {

        public String licenseId = "";
        public String licensedTo = "";
        public String startsOn = "";
        public String endsOn = "";
        public String currState = "";
        public int nChannels = 0;
    }

    @Override
    public String getProcessor() {
        return "ch.garlevan.app.wombat.ui.svr.LicensingProcessor";
    }
    public String keyText = "";
    /**
     * Defaults to true, the same as buildAdd; lLic starts empty and build does not fill it.
     */
    public boolean isAdd = true;
    public List<LicenseInfo> lLic = new ArrayList<LicenseInfo>();
    public String l_px = "";
    public int l_ch = 0;

    private static LicensingMsg build(String toPanel, boolean isAdd, String keyText) {
        LicensingMsg out = new LicensingMsg();
        out.toPanel = toPanel;
        out.lockUntilComplete = true;
        out.keyText = keyText;
        out.isAdd = isAdd;
        return out;
    }

    public static LicensingMsg buildAdd(String toPanel, String keyText) {
        return build(toPanel, true, keyText);
    }

    public static LicensingMsg buildDel(String toPanel, String keyText) {
        return build(toPanel, false, keyText);
    }
}
