package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.ui.shared.enums.PbxTestResult;
import ch.garlevan.app.wombat.ui.shared.msg.PbxTestMsg;

/**
* This is the interface that needs to be implemented by the PBX Head.
* It provides test methods that allows to find out of a trunk / endpoint /
* the server is working.
* It's just an interface which makes sure that a PBP Head will return
* a result to a test operation.
* The methods of the class should be blocking, it's up to the pbx head
* implementation to be friendly and make a Reply message
*
*/
public interface PbxTestInterface {

    /**
    * Make sure that the core system is up and running
    * @param pmt
    * @return
    */
    public PbxTestResult serverTest (final  PbxTestMsg pmt);


    /**
    * Make sure an incoming / outgoing trunk is up and running
    * @param pmt
    * @return
    */
    public PbxTestResult trunkTest(final PbxTestMsg pmt);


    /**
    * Make sure an endpoint is registered and active
    * @param pmt
    * @return
    */
    public PbxTestResult endpointTest (final PbxTestMsg pmt);

}
