package pcb;

/***
 * Audio sound generation
 * 
 */
public class AUDIO {
    /*** Mixer function ****/
    public double gain = 0.5;
}
