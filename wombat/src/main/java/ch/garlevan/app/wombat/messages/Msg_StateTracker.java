package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.messages.MsgCustom;

/********************************************************
 * General characteristics
 *  - originates from a lower level object, usually an Agent or Queue
 *  - usually are used to update state in the Controller/DB
 *  - knows its requestor pid
 *  - usually does not wait for an answer
 */
public class Msg_StateTracker extends MsgCustom {

}
