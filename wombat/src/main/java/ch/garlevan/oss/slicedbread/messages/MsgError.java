package ch.garlevan.oss.slicedbread.messages;

/**
 * Base of the error notices; carries the throwable that caused them.
 */
public abstract class MsgError extends Msg {

    private final Throwable cause;

    protected MsgError(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return super.toString() + " " + cause;
    }
}
