/*
 * Converts a numeric character code to a displayable char, with '.' for codes that have no
 * mapping.
 */
package debug;

public class Convert
    {
    /**
     * convert petscii code to asci char code
     *
     * @param code
     * @return
     */
    public static char cbmToAscii(int code)
        {
        if (code == 0)
            {
            return '@';
            }
        else if (code <= 26)
            {
            return (char) ('a' + code - 1);
            }
        else if (code <= 31)
            {
            return (char) ('@' + code);
            }
        else
            {
            // Codes 32 to 90 pass through unchanged except 64, which shows as '.'.
            if (code <= 90 && code != '@')
                {
                return (char) code;
                }

            return '.';
            }
        }

    }
