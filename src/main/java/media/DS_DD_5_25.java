/*
 * Emulates the read and write logic of a 5.25-inch drive head over a half-track bit surface, one
 * bit cell per successful rotateDisk step. Reading shifts bits into a register, raises SYNC after
 * ten consecutive ones and, once sync ends, publishes a byte on the data port every eighth bit.
 * Writing moves bytes from the data port onto the surface, MSB first. Changes of SYNC and
 * BYTE_READY fire the SYNC_set/SYNC_reset and BYTE_set/BYTE_reset callbacks. connect must supply
 * SOE before rotateDisk runs, because set_BYTE_READY reads it.
 */
package media;

import pcb.signal.IO;
import pcb.signal.Input;

public class DS_DD_5_25 extends FloppyDisk {
    public boolean allowClockReporting = false;
    private boolean SYNC;
    private int shifter, bit_counter;
    private IO data_port = new IO();
    private Input SOE;
    private boolean BYTE_READY;
    private int write_data;
    public boolean lock_BYTE;

    public DS_DD_5_25() {
        super(84);
        // Each surface reset stores the clock ticks since the previous one and then runs ip.
        // RPM_valid turns true only on the second reset after it was false; the first reset just
        // sets RPM_valid_next.
        rawData = new DiskSurfaceHalfTracks(DiskImageTypes.getCbmDosDefaultTrackSizes(1000000, 300), 300 * 27) {
            @Override
            public void reset() {
                super.reset();
                current_cycles_per_second = clock.tick - last_RPM_check;
                last_RPM_check = clock.tick;
                if (RPM_valid_next) {
                    RPM_valid_next = false;
                    RPM_valid = true;
                } else if (!RPM_valid)
                    RPM_valid_next = true;
                ip.run();
            }

        };
        prepareForNewDevice();
        directoryTrack = 34;
    }

    public void connect(IO data_port, Input SOE) {
        this.data_port = data_port;
        this.SOE = SOE;
    }

    public void set_stepper_speed(int stepper) {
        if (this.stepper != stepper) 
            this.stepper = stepper;
    }

    @Override
    public void set_track() {
        dirChanged |= (dirTrack && writeON);
        super.set_track();
    }

    @Override
    public boolean rotateDisk() {
        // stepper_interval is added on each call, and one bit cell passes whenever the sum reaches
        // stepper, keeping the remainder. With interval 8 and stepper 32, the surface moves on
        // every fourth call.
        stepper_count += stepper_interval;
        if (stepper_count >= stepper) {
            stepper_count -= stepper;
            // write one bit of the circular buffer to the image and get the next one for later readout
            rawData.rotate();
            if (writeON) {
                // modify the current track image via the disk head
                rawData.setNextBit((write_data & 128) == 128);
                write_data <<= 1;
                // The next byte is fetched from the data port when bit_counter reaches 7.
                if (++bit_counter == 7) {
                    write_data = data_port.read();
                    changed = true;
                }

            } else if (SYNC) {
                // In sync, the register only waits for the first 0 bit, which ends sync and is
                // shifted in as the byte's first bit.
                if (rawData.getNextBit() == 0) {
                    shifter <<= 1;
                    set_SYNC(false);
                }
            } else {
                shifter <<= 1;
                shifter |= rawData.getNextBit();
                // After sync, the counter runs 1..7 and the byte is published at 7. The next step
                // takes it to 8, which the mask below folds to 0.
                if (++bit_counter == 7)
                    data_port.device.value = shifter & 255;
                // Masking with 1023 checks the last ten bits for all ones.
                set_SYNC((shifter & 1023) == 1023);
            }
            // Called before the mask, so a counter of 7 can raise BYTE_READY in this step.
            set_BYTE_READY();
            bit_counter &= 7;
            return true;
        }
        return false;
    }

    public void set_rw_head(boolean set) {
        // false selects write mode: sync is dropped and the first byte is preloaded from the data
        // port.
        if (!set) {
            set_SYNC(false);
            write_data = data_port.read();
            writeON = true;
            imageUpdated = true;
        } else {
            // Leaving write mode while on the directory track flags the directory as changed.
            dirChanged |= dirTrack;
            writeON = false;
        }
    }

    /**
     * Acts only when the wanted state (SOE triggered, counter at 7, no sync) differs from the
     * current one. While lock_BYTE is set, an active BYTE_READY is kept rather than cleared.
     */
    public void set_BYTE_READY() {
        // should be connected with SO-PIN -> no sync, every 8th bit
        if (BYTE_READY ^ (SOE.trigger && bit_counter == 7 && !SYNC)) {
            // If BYTE_READY already active then reactivate only after the next step and after CPU lock from prior BYTE_READY
            if (!lock_BYTE || !BYTE_READY) {
                if (BYTE_READY = !BYTE_READY)
                    BYTE_set.run();
                else
                    BYTE_reset.run();
            }
        }
    }

    public void clear_BYTE_READY() {
        if (BYTE_READY) {
            BYTE_READY = false;
            BYTE_reset.run();
        }
    }

    @Override
    public void set_SYNC(boolean SYNC) {
        // Reacts only to changes. Entering sync restarts byte counting and drops any active
        // BYTE_READY.
        if (this.SYNC ^ SYNC) {
            this.SYNC = SYNC;
            if (SYNC) {
                SYNC_set.run();
                bit_counter = 0;
                clear_BYTE_READY();
            } else {
                SYNC_reset.run();
            }
        }
    }

    @Override
    public void prepareForNewDevice() {
        super.prepareForNewDevice();
        stepper_interval = 8;
        BYTE_READY = SYNC = lock_BYTE = false;
        // The head starts on half-track 34, track 18.
        track_number = 34;
        rawData.setTrack(34);
    }
}
