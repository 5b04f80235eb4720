package ch.garlevan.tpf.gwt.srvHib.testers;

/**
 * Base clase for TPF Junit4 test helper class.
 */
public class Junit4TestHelper {
    long timer0 = 0;

    String classname    = "";
    String method       = "";
    int line            = 0;
    String comment      = "";


    /**
     * Marks the beginning of the test.
     */
    public void markTest() {
        markTest("");
    }

    /**
     * Marks the beginning of the test.
     * @param optionalComment
     */
    public void markTest(String optionalComment) {
        // The frame found is the first method outside this class, so the test method that called
        // markTest is reported, not markTest itself.
        StackTraceElement ste = getCallersFrame();

        classname= getClass(ste);
        method   = getMethod(ste);
        line     = getLine(ste);
        comment  = optionalComment;

        System.out.println("   ");
        System.out.println("====================================================================");
        System.out.println("  TEST - " + method + " at line " + line );
        System.out.println("  In     " + classname);
        if (comment.length()>0)
            System.out.println("  - " + comment);
        System.out.println("====================================================================");

        // Set last so the banner printing is not counted in the duration reported by
        // markTestEnded.
        timer0 = System.currentTimeMillis();
    }

    /**
     * Marks the end of the test
     */
    public void markTestEnded() {
        // If markTest was never called timer0 is 0 and the printed duration is the whole epoch
        // time.
        long dur = System.currentTimeMillis() - timer0;
        System.out.println("  TEST - " + method + " took " + dur + " ms");
        System.out.println("====================================================================");
    }
    
    /**
     * Returns the name of the methods that invokes this method.
     */
    public static String getThisMethodsName() {
        return getMethod( getCallersFrame() );
    }

    // First stack frame that does not belong to this class
    private static StackTraceElement getCallersFrame() {
        // A new Throwable is used only to capture the current call stack; it is never thrown.
        Throwable t = new Throwable();
        StackTraceElement[] se = t.getStackTrace();

        for(int i=0; i<se.length; i++) {
            StackTraceElement ste = se[i];

            if (!ste.getClassName().equals( Junit4TestHelper.class.getName() ))
                return ste;
        }

        // Returned only if every frame belongs to this class; the getters below then fall back to
        // "?" and -1.
        return null;

    }

    private static String getClass(StackTraceElement ste) {
        if (ste==null) return "?";
        return ste.getClassName();
    }

    private static String getMethod(StackTraceElement ste) {
        if (ste==null) return "?";
        return ste.getMethodName();
    }

    private static int getLine(StackTraceElement ste) {
        if (ste==null) return -1;
        return ste.getLineNumber();
    }
}
