package ch.garlevan.app.wombat.AMI;

import ch.garlevan.oss.slicedbread.TaskProcess;

/**
* This is the base class that needs to be extended by the PbxHead,
* managing the connection and communication with the pbx.
*
* It's a task process and a PbxTestInterface at the same time.
*/
public abstract class PbxHead extends TaskProcess implements PbxTestInterface {

}
