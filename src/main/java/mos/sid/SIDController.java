/*
 * Holds up to eight SIDs keyed by number and created on first use, mixes them into two channels
 * through sid8AudioPlugin, and decodes one 256-byte page into eight 32-byte register blocks.
 * availableSlots records which of 0x30 locations are taken. Slot 0 is reserved for SID 0 at
 * construction, and setSID claims, moves or releases slots and sets each chip's enabled flag.
 */
package mos.sid;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import model.commodore64.C64PLA;

import pcb.AUDIO;
import pcb.IOBank;

public class SIDController extends AUDIO {
	public AUDIOPLUGIN sid8AudioPlugin;
	/**
	 * true means free; valid locations run from 0 to 0x2F, and a larger location makes setSID
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private boolean[] availableSlots = new boolean[0x30];
	Map<Integer, SID> sid = new HashMap<Integer, SID>();
	private final MasterClock clock;
	private final C64PLA memory;
	
	public SIDController(C64PLA memory, MasterClock clock) {
		this.memory = memory;
		this.clock = clock;
		Arrays.fill(availableSlots, true);
		availableSlots[0] = false;
		getSID(0).register_address = 0;
		sid8AudioPlugin = new AUDIOPLUGIN(true, clock) {
			@Override
			public void clockCycle() {
				sidClockCycle();
				if (ON) {
					sample += sampleincrement;
					if (sample > 1) {
						sample -= 1;
						getWaveform();
					}
				}
			}
			
			@Override
			public void getWaveform() {
				// Even-numbered chips average into the first channel and odd-numbered chips into
				// the second, each written high byte first.
				int out = (int) (gain * ( getSID(0).output() + getSID(2).output() + getSID(4).output() + getSID(6).output()) / 4d);
				int out2= (int) (gain * ( getSID(1).output() + getSID(3).output() + getSID(5).output() + getSID(7).output()) / 4d);
				buffer[index++] = (byte) ((out & 0xFF00) >> 8);
				buffer[index++] = (byte) (out & 0x00FF);

				buffer[index++] = (byte) ((out2 & 0xFF00) >> 8);
				buffer[index++] = (byte) (out2 & 0x00FF);
				if (index == buffer.length)
					GameLoopController.scheduler.audioOut();
			}
		};
	}
	
	private SID getSID(int number) {
		if (sid.containsKey(number)) {
			return sid.get(number);
		} else {
			SID newSid = new SID(clock);
			sid.put(number, newSid);
			return newSid;
		}
	};


	public void setSID(int number, int location) {
		// Number 0 or location 0 acts on every chip: location 0 enables each chip that holds a
		// slot, while number 0 with a nonzero location disables them all.
		if (number == 0x0 || location == 0x0) {
			for (Map.Entry<Integer, SID> entry : sid.entrySet()) {
				SID s = entry.getValue();
				s.enabled = location == 0 && s.register_address >= 0;
			}
		} else {
			// A negative location frees the chip's slot, disables the chip and marks it unplaced
			// with -1; unknown numbers are ignored.
			if (location < 0) {
				if (sid.containsKey(number)) {
					SID s = sid.get(number);
					if (s.register_address >= 0) {
						availableSlots[s.register_address] = true;
						s.enabled = false;
						s.register_address = -1;
					}
				}
			} else if (availableSlots[location]) {
				// Reached only when the slot is free, so a taken slot, including the chip's own,
				// changes nothing. For example, setSID(3, 5) places SID 3 at slot 5, and a later
				// setSID(3, 7) frees 5 and takes 7.
				SID s = getSID(number);
				if (s.register_address != location) {
					if (s.register_address >= 0)
						availableSlots[s.register_address] = true;
					availableSlots[location] = false;
					s.enabled = true;
					s.register_address = location;
				}
			}
		}
	}
	
	public JPanel getPanel(int number) {
		// Nine rows of eight: a header row of labels 0 to 7, then 64 radio buttons.
		JPanel newPanel = new JPanel(new GridLayout(9,8));
		
		for (int i = 0; i < 8; i++) {
			newPanel.add(new JLabel(i + ""));
		}
		
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				newPanel.add(new JRadioButton());
			}
		}
		
		return newPanel;
	}
	
	public IOBank sidIO = new IOBank() {

		public int getByte(int AB) {
			// The top three bits of the low byte pick the SID, so default is unreachable; 0x45
			// goes to SID 2.
			AB &= 255;
			// each SID occupies a 32-byte block of the page
			switch (AB >> 5) {
			case 0:
			default:
				return getSID(0).getByte(AB);
			case 1:
				return getSID(1).getByte(AB);
			case 2:
				return getSID(2).getByte(AB);
			case 3:
				return getSID(3).getByte(AB);
			case 4:
				return getSID(4).getByte(AB);
			case 5:
				return getSID(5).getByte(AB);
			case 6:
				return getSID(6).getByte(AB);
			case 7:
				return getSID(7).getByte(AB);
			}
		}
		
		public void setByte(int AB, int DATA) {
			AB &= 255;
			switch (AB >> 5) {
			case 0:
				getSID(0).setByte(AB, DATA);
				break;
			case 1:
				getSID(1).setByte(AB, DATA);
				break;
			case 2:
				getSID(2).setByte(AB, DATA);
				break;
			case 3:
				getSID(3).setByte(AB, DATA);
				break;
			case 4:
				getSID(4).setByte(AB, DATA);
				break;
			case 5:
				getSID(5).setByte(AB, DATA);
				break;
			case 6:
				getSID(6).setByte(AB, DATA);
				break;
			case 7:
				getSID(7).setByte(AB, DATA);
				break;
			}
		}

		public int peek(int address) {
			return 0;
		}
	};
	
	private void sidClockCycle() {
		// Naming 0 to 7 explicitly creates all eight chips on the first clock and clocks them in a
		// fixed order.
		getSID(0).clockCycle();
		getSID(1).clockCycle();
		getSID(2).clockCycle();
		getSID(3).clockCycle();
		getSID(4).clockCycle();
		getSID(5).clockCycle();
		getSID(6).clockCycle();
		getSID(7).clockCycle();
	}
	
	public void reset() {
		getSID(0).reset();
		getSID(1).reset();
		getSID(2).reset();
		getSID(3).reset();
		getSID(4).reset();
		getSID(5).reset();
		getSID(6).reset();
		getSID(7).reset();
	}
	
	public void updateBus() {
		getSID(0).updateBus();
		getSID(1).updateBus();
		getSID(2).updateBus();
		getSID(3).updateBus();
		getSID(4).updateBus();
		getSID(5).updateBus();
		getSID(6).updateBus();
		getSID(7).updateBus();
	}
}
