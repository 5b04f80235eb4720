/*
 * Plain constants for queue and agent events, spelled in the mixed case of the AMI event names,
 * with no fields or methods.
 */
package ch.garlevan.app.wombat.ui.shared.enums;

public enum AmiQueueEvt {

    AgentCalled,
    AgentConnect,
    AgentComplete,
    AgentDump,
    QueueMemberAdded,
    QueueMemberRemoved,
    QueueMemberStatus,
    QueueCallerAbandon,
    QueueCallerJoin,
    QueueCallerLeave,
    QueueMemberPause,
    QueueMemberPenalty,
    QueueMemberRinginuse,
    QueueMemberPaused,
    Join,
    Leave,


}
