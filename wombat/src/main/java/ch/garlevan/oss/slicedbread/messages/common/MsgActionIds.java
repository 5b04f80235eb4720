package ch.garlevan.oss.slicedbread.messages.common;

import ch.garlevan.oss.slicedbread.messages.Msg;

/**
 * Notice about AMI action ids; carries nothing beyond its envelope.
 */
public class MsgActionIds extends Msg {
}
