/*
 * Picks a PbxHead implementation: ASTERISKAMI gives a live AstManagerProcess, and every other type
 * gives a FakeAstManager with a fresh FakeAstManagerConfig.
 */
package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.fake.FakeAstManager;
import ch.garlevan.app.wombat.AMI.fake.FakeAstManagerConfig;
import ch.garlevan.app.wombat.ui.shared.enums.AmiHeadType;

public class AmiHeadFactory {

    public static PbxHead getAmiHead(AmiHeadType ahType) {
        if (ahType == AmiHeadType.FAKEAMI) {
            FakeAstManager fh = new FakeAstManager();
            fh.cfg = new FakeAstManagerConfig();
            return fh;
        } else if (ahType == AmiHeadType.ASTERISKAMI) {
            return new AstManagerProcess();
        } else {
            // Any other value, null included, also lands here, because the == tests never
            // dereference ahType.
            FakeAstManager fh = new FakeAstManager();
            fh.cfg = new FakeAstManagerConfig();
            return fh;
        }
    }
}
