/*
 * Runs a PBX test chosen by the request: the AMI head type picks the PbxHead implementation, then
 * the test type picks which of its test methods runs. The test result and an OK status are written
 * into the request, which getResponseMessages() then returns as the reply. setMessage must run
 * before process().
 */
package ch.garlevan.app.wombat.ui.svr.dialerdiagnostic;

import ch.garlevan.app.wombat.AMI.AstManagerProcess;
import ch.garlevan.app.wombat.AMI.PbxHead;
import ch.garlevan.app.wombat.AMI.fake.FakeAstManager;
import ch.garlevan.app.wombat.tools.WombatHibernateProcessor;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to contact the PBX (either a real one or a testing FakeAsterisk)
 * and perform various tests
 */
public class PbxTestProcessor extends WombatHibernateProcessor {

    /**
     * Request message, which is also the reply; it stays null until setMessage.
     */
    PbxTestMsg requestMsg = null;
    List<TpfMsg> response = new ArrayList<TpfMsg>();
       
    
    
    @Override
    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;
        return pn;
    }

    @Override
    public List<TpfMsg> getResponseMessages() {
        response.add(requestMsg);
        return response;
    }

    @Override
    public void setMessage(TpfMsg t) {
        this.requestMsg = (PbxTestMsg) t;
    }

    @Override
    public void process() throws TpfGwtException {
        PbxHead pbx;
        
        // Any head type other than FAKEAMI ends up with AstManagerProcess; a null amiHeadType
        // throws NullPointerException at this switch.
        switch (requestMsg.amiHeadType) {
            case ASTERISKAMI: pbx = new AstManagerProcess();
                break;
            case FAKEAMI: pbx = new FakeAstManager();
                break;
                
            default: pbx = new AstManagerProcess();
                break;
        }
        
        // Phone and queue endpoints both go through endpointTest; a test type not listed here
        // leaves result and responseStatus unchanged.
        switch (requestMsg.testType) {
            case SERVER:
                    requestMsg.result = pbx.serverTest(requestMsg);
                    requestMsg.responseStatus = SvcStatus.OK;
                break;
            case TRUNK:
                    requestMsg.result = pbx.trunkTest(requestMsg);
                    requestMsg.responseStatus = SvcStatus.OK;
                    
                break;
            case ENDPOINTPHONE:
                    requestMsg.result = pbx.endpointTest(requestMsg);
                    requestMsg.responseStatus = SvcStatus.OK;
                    
                break;
            case ENDPOINTQUEUE:
                    requestMsg.result = pbx.endpointTest(requestMsg);
                    requestMsg.responseStatus = SvcStatus.OK;
                break;
        }
        
        
    }
    
}
