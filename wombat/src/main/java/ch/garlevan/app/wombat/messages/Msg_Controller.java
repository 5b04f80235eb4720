package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/********************************************************
 * General characteristics
 *  - originates from the Controller
 *  - usually *requests* operations from lower level objects
 *  - is issued from a known pid
 *  - *may* reply with a response or not
 */
public class Msg_Controller extends MsgCustom {


}
