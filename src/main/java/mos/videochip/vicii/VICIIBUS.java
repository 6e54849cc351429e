package mos.videochip.vicii;

/**
 * The VIC-II's view of memory: a 14-bit address within the bank the CIA selects. The machine
 * supplies one implementation per bank and memory layout and sets PLA.AB to the full address.
 */
public interface VICIIBUS
{
	/**
	 * A phi1 fetch (g-, p-, idle and refresh accesses): the byte is left on PLA.DATA.
	 */
	void getGFXBytePhi1(int address);

	/**
	 * A phi2 fetch (c- and s-accesses while the VIC-II holds the bus): the byte is returned.
	 */
	int getGFXBytePhi2(int address);
}
