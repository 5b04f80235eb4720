package ch.garlevan.oss.slicedbread.messages;

/**
 * Base of the application's own messages.
 */
public abstract class MsgCustom extends Msg {
}
