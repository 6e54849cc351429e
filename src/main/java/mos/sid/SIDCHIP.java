/*
 * Emulates SID sound output with one, two or eight SID instances. getSID creates each chip on
 * first use and caches it by number. The IOBank fields route register reads and writes to the
 * addressed chip. One of three AUDIOPLUGIN variants clocks the chips and turns their output into
 * 16-bit samples, passing each full buffer to audioOut. The mono plugin is active after
 * construction, and enableSecondSid swaps in the stereo one through the scheduler.
 */
package mos.sid;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import java.util.HashMap;
import java.util.Map;

import pcb.AUDIO;
import pcb.IOBank;

public class SIDCHIP extends AUDIO {
	private Map<Integer, SID> availableSids = new HashMap<Integer, SID>();
	public int digimax = 0;
	public final SID sid;
	public final SID sid2;
	public AUDIOPLUGIN audioplugin;
	private AUDIOPLUGIN sid1AudioPlugin;
	private AUDIOPLUGIN sid2AudioPlugin;
	private AUDIOPLUGIN sid8AudioPlugin;
	private final Scheduler scheduler;
	public MasterClock clock;
	public SIDCHIP (MasterClock clock, Scheduler scheduler) {
		// The C64 passes no scheduler; the game loop's one is used then.
		this.scheduler = scheduler != null ? scheduler : GameLoopController.scheduler;
		this.clock = clock;
		sid = getSID(0);
		sid2 = getSID(1);
		sid1AudioPlugin = new AUDIOPLUGIN(false, clock) {
			@Override
			public void clockCycle() {
				sid.clockCycle();
				if (ON) {
					// sample grows by sampleincrement each clock, and passing 1 emits one sample
					// while keeping the remainder; with an increment of 0.5 that happens on the
					// 3rd, 6th and 9th cycles, since exactly 1 does not count.
					sample += sampleincrement;
					if (sample > 1) {
						sample -= 1;
						getWaveform();
					}
				}
			}
			
			@Override
			public void getWaveform() {
				// digimax is added before gain is applied; the low 16 bits of out are stored
				// big-endian, high byte then low.
				int out = (int) ((sid.output() + digimax) * gain);
				buffer[index++] = (byte) ((out & 0xFF00) >> 8);
				buffer[index++] = (byte) (out & 0x00FF);
				
				if (index == buffer.length) {
					GameLoopController.scheduler.audioOut();
				}
			}
		};
		
		sid2AudioPlugin= new AUDIOPLUGIN(true, clock) {
			@Override
			public void clockCycle() {
				sid.clockCycle();
				sid2.clockCycle();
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
				int out = (int) (sid.output() * gain);
				buffer[index++] = (byte) ((out & 0xFF00) >> 8);
				buffer[index++] = (byte) (out & 0x00FF);
				out = (int) (sid2.output() * gain);
				buffer[index++] = (byte) ((out & 0xFF00) >> 8);
				buffer[index++] = (byte) (out & 0x00FF);
				
				if (index == buffer.length) {
					SIDCHIP.this.scheduler.audioOut();
				}
			}
		};
		
		sid8AudioPlugin= new AUDIOPLUGIN(true, clock) {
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
				// Chips 0, 2, 4 and 6 average into the first channel and chips 1, 3, 5 and 7 into
				// the second; with gain 1 and outputs 100, 200, 0, 100, the first channel gets 400
				// / 4 = 100.
				int out = (int) (gain * ( getSID(0).output() + getSID(2).output() + getSID(4).output() + getSID(6).output()) / 4d);
				int out2= (int) (gain * ( getSID(1).output() + getSID(3).output() + getSID(5).output() + getSID(7).output()) / 4d);
				buffer[index++] = (byte) ((out & 0xFF00) >> 8);
				buffer[index++] = (byte) (out & 0x00FF);

				buffer[index++] = (byte) ((out2 & 0xFF00) >> 8);
				buffer[index++] = (byte) (out2 & 0x00FF);
				if (index == buffer.length)
					SIDCHIP.this.scheduler.audioOut();
			}
		};
		this.audioplugin = sid1AudioPlugin;
	}
	
	/**
	 * The second SID answers at its own 32-byte block once enabled (e.g. $D420), the first at the
	 * rest; peek always returns 0.
	 */
	public final IOBank sidIO = new IOBank() {
		// Clearing the low five bits maps any address to its 32-byte block base, so with
		// register_address 0xD420 an access to 0xD425 reaches sid2, which receives the unmasked
		// address.
		private SID chip(int AB) {
			return sid2.enabled && (AB & 0xffe0) == sid2.register_address ? sid2 : sid;
		}

		public void setByte(int AB, int DATA) {
			chip(AB).setByte(AB, DATA);
		}

		public int peek(int address) {
			return 0;
		}

		public int getByte(int AB) {
			return chip(AB).getByte(AB);
		}
	};

	public void setSID2Address(int address) {
		sid2.register_address = address;
	};

	public void enableSecondSid(boolean enable) {
			// The XOR makes this act only when the requested state differs; the plugin swap and
			// reconnection are handed to the scheduler as a command rather than done here.
			if (sid2.enabled ^ enable) {
				sid2.enabled = enable;
				scheduler.executeCommand(() -> {
					this.audioplugin = enable ? sid2AudioPlugin : sid1AudioPlugin;
					scheduler.connectAudio(this.audioplugin);
				}, true);
			}
	}
	
	public void switch_type(int type) {
		// Only chips already in the map are switched, so chips that getSID creates later keep the
		// type SID's constructor gives them.
		for (Map.Entry<Integer, SID> entry : availableSids.entrySet()) {
			entry.getValue().switch_type(type);
		}
	}

	private SID getSID(int number) {
		if (availableSids.containsKey(number)) {
			return availableSids.get(number);
		} else {
			SID newSid = new SID(clock);
			availableSids.put(number, newSid);
			return newSid;
		}
	};
	
	private void sidClockCycle() {
		// Iteration follows HashMap order, and on the first eight-SID clock only chips that
		// already exist are clocked; the others appear when getWaveform first asks for them.
		for (Map.Entry<Integer, SID> entry : availableSids.entrySet()) {
			entry.getValue().clockCycle();
		}
	}
	
	public void reset() {
		for (Map.Entry<Integer, SID> entry : availableSids.entrySet()) {
			entry.getValue().reset();
		}
	}
	
	public void updateBus() {
		// Calling getSID for 0 to 7 creates any of the eight chips that does not exist yet.
		getSID(0).updateBus();
		getSID(1).updateBus();
		getSID(2).updateBus();
		getSID(3).updateBus();
		getSID(4).updateBus();
		getSID(5).updateBus();
		getSID(6).updateBus();
		getSID(7).updateBus();
	}
	
	public IOBank sidIO8 = new IOBank() {
		
		public int getByte(int AB) {
			// After masking, AB >> 5 is always 0 to 7, so default is never reached; for example,
			// 0xD4A3 becomes 0xA3, which is block 5 and goes to SID 5 with the masked offset.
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
}
