/*
 * Reset, serial-bus line events and a clock, for one drive or several.
 */
package peripheral.diskdrive;

import gameloop.MasterClock;

public interface FloppyDriveController {

    void resetDrive();

    void ATN();

    void SRQ();

    void DATA();

    MasterClock getClock();
}
