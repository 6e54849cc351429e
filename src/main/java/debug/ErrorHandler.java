/*
 * Maps the monitor's numeric result codes to the text shown to the user; OK and END share the "OK"
 * text.
 */
package debug;

public class ErrorHandler {
    public final static int OK=0;
    public final static int SYNTAXERROR=1;
    public final static int OUTOFRANGE=2;
    public final static int DEVICENOTFOUND=3;
    public final static int ILLEGALOPERAND=4;
    public final static int END=5;
    public final static int MISSINGOPERAND=6;

    public static String getErrorMessage(final int errorID){
        switch (errorID){
            case SYNTAXERROR:
                return("Syntax Error");
            case OUTOFRANGE:
                return("Operand out of range");
            case DEVICENOTFOUND:
                return("Device not present");
            case ILLEGALOPERAND:
                return("Illegal operand error");
            case MISSINGOPERAND:
                return("Missing operand error");
        }
        // OK, END and any code not listed above all reach this line.
        return("OK");
    }
}
