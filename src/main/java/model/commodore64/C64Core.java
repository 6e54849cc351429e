/*
 * Models the memory and I/O decoding of a Commodore 64 on top of ComputerPLA. CPU bus cycles
 * arrive through getDATA/setDATA, which use the inherited AB and DATA fields. These calls go to
 * the current map among the eight MemoryBank entries in c64Banks. Each map routes an address to
 * the four 16K RAM blocks, the system ROM image or the I/O dispatchers for 0xd000-0xdfff. The
 * dispatchers split that page by bits 8-11 between the VIC-II, SID slots, color RAM and both CIAs.
 * Writes to the second CIA's port A registers reselect the 16K bank and VICIIBUS variant the
 * VIC-II fetches from, and createState/restoreState save and load the 6510 port and RAM blocks in
 * matching order.
 */
package model.commodore64;

import debug.ConsoleWindow;
import debug.MachineMonitorUI;

import gameloop.MasterClock;
import gameloop.Scheduler;

import input.MouseDevice;

import java.util.Arrays;

import model.commodore64.cartridge.CartridgePort;

import mos.MOS6526;
import mos.cpu.MOS6510;
import mos.sid.SIDCHIP;
import mos.videochip.vicii.VICII;
import mos.videochip.vicii.VICIIBUS;

import pcb.ComputerPLA;
import pcb.IOBank;
import pcb.StateMachine;

import rom.ROMHandler;

public abstract class C64Core extends ComputerPLA {

  // peek memory
  public int peekOffset = 0;

  // VIC II
  public int VA16_17 = 12;

  public final MouseDevice mouse;

  // VIC II graphics RAM
  protected int[] gfxram;
  /**
   * Indexed by VIC-II bank 0-3; setVICIIBus copies one entry into gfxram, which every VICIIBUS
   * variant indexes with a bank-relative address.
   */
  public final int[][] gfxbanks = new int[4][];

  public StateMachine cartridgeCycle;

  /**
   * Banks at 0x0000 and 0x8000 use the variant that substitutes character ROM at bank offsets
   * 0x1000-0x1fff; the other two read RAM only. The Ultimax set below replaces all four while
   * ULTIMAX is on.
   */
  private final VICIIBUS vicBus0x0000 = new MaskedChargenVICIIBUS(0x0000);
  private final VICIIBUS vicBus0x4000 = new MaskedVICIIBUS(0x4000);
  private final VICIIBUS vicBus0x8000 = new MaskedChargenVICIIBUS(0x8000);
  private final VICIIBUS vicBus0xc000 = new MaskedVICIIBUS(0xc000);

  private final VICIIBUS vicBusUltimax0x0000 = new Ultimax(0x0000);
  private final VICIIBUS vicBusUltimax0x4000 = new Ultimax(0x4000);
  private final VICIIBUS vicBusUltimax0x8000 = new Ultimax(0x8000);
  private final VICIIBUS vicBusUltimax0xc000 = new Ultimax(0xc000);

  /**
   * Block type passed to memoryBlockManager for CPU RAM; 16 is also the type resetRAM, createState
   * and restoreState use.
   */
  private int currentMemoryBlock = 16;
  private int currentGFXMemoryBlock = 16;
  /**
   * Block ID mapped at each 16K CPU range, kept so updateMemoryBlocks can refetch all four after a
   * type change.
   */
  public final int[] memoryBlockID = new int[]{12, 13, 14, 15};
  public final MemoryBlockManager memoryBlockManager = new MemoryBlockManager();

  //memory
  public int zone = 7;
  /**
   * Changed only through setULTIMAX, which also rebuilds the VIC-II bus.
   */
  protected boolean ULTIMAX = false;

  // cartridge port
  public final CartridgePort cartridgePort;
  public final int memoryBlockMask = 0x3fff;

  public final MemoryBank map_______ = new Map_______(), map_____I_ = new Map_____I_();
  private final MemoryBank map___B_CK = new Map___B_CK(), map___B_IK = new Map___B_IK();
  public final MemoryBank map_____IK = new Map_____IK(),
      map_____CK = new Map_____CK(), map_____C_ = new Map_____C_();

  public final SIDCHIP sidController;

  /**
   * System ROM image, indexed by CPU address
   */
  public final int[] rom_2;

  /**
   * 64k main RAM
   */
  public int[] ram = new int[65536];

  protected IOBank d4xxIO, d6xxIO;
  public IOBank d7xxIO,
    dexxIO, d5xxIO, dfxxIO;
  protected final IOBank sidIO;

  /**
   * Filled by setDefaultMemoryBanks; entries 0 and 4 share the all-RAM map.
   */
  public final MemoryBank[] c64Banks =
    new MemoryBank[8];

  public MemoryBank currentC64Bank;

  /**
   * RAM memory of each PLA block
   */
  public final int[][] ramBank = new int[4][];

  /**
   * 1k color RAM
   */
  protected int[] colorRAM = new int[1024];

  // I/O
  public final MOS6510 mos6510;
  public final VICII vicii;
  public final MOS6526 cia1, cia2;

  /**
   * Default for 0xde00-0xdfff: reads return the current DATA value and writes are dropped.
   */
  public final IOBank floating  = new IOBank() {

    @Override
    public int getByte(int AB) { return DATA; }

    @Override
    public void setByte(int AB, int DATA) { }
    
    @Override
    public int peek(int AB) { return DATA; }
    
  };

  /**
   * Monitor read at peekAddress plus peekOffset. peekBank picks the view: 1 plain RAM, 2 ROM from
   * 0xa000 up except 0xc000-0xcfff, 3 chips at 0xd000-0xdfff, 4 always zero, anything else the
   * current CPU map. The sum wraps, e.g. peekAddress 0xfffe with offset 3 reads 0x0001.
   */
  @Override
  public int peek() {
    int address = peekAddress + peekOffset & 0xffff;
    final int ret;
    switch(peekBank) {
    case 1:
      ret = getRAM(address);      
      break;
    case 2:
      ret = address >= 0xa000 && (address & 0xf000) != 0xc000 ? rom_2[address] : currentC64Bank.peek(address);
      break;
    case 3:
      ret = (address & 0xf000) == 0xd000 ? ioPeekByte() : currentC64Bank.peek(address);
      break;
    case 4:
      ret = 0x00;
      break;
    default:
      ret = currentC64Bank.peek(address);
      break;
    }    
    // Advancing and wrapping from 0xffff to 0 lets repeated calls walk through memory.
    peekAddress++;  peekAddress &= 0xffff;
    return ret;
  }

  /**
   * No map in this class overrides poke, so these writes go to RAM even where the current map
   * reads ROM or I/O; peekAddress does not advance.
   */
  @Override
  public void poke(int value) {
    currentC64Bank.poke(peekAddress + peekOffset & 0xffff, value);
  }

  /**
   * getCPU, getVICII and getMouse are called from here, so subclass overrides run before that
   * subclass's own field initializers. The first CIA drives the CPU IRQ line, the second the NMI
   * line, and port A updates on the second call serialOUT.
   */
  public C64Core(String hostID) {
    super(hostID);
    cpu = mos6510 = getCPU();
    vicii = getVICII();
    cia1 = new MOS6526(mos6510.IRQ);
    cia2 = new MOS6526(mos6510.NMI) {
      public void updatePortA() { serialOUT(); }
    };
    sidController = new SIDCHIP(getSIDClock(), null);
    sidIO = sidController.sidIO;
    // The SID answers in all four pages 0xd400-0xd7ff unless a slot is replaced.
    d7xxIO = d6xxIO = d5xxIO = d4xxIO = sidIO;
    dexxIO = dfxxIO = floating;

    setDefaultMemoryBanks();
    // Starts in map 7: ROM at 0xa000-0xbfff and 0xe000-0xffff, I/O at 0xd000-0xdfff.
    currentC64Bank = c64Banks[7];

    cartridgePort = new CartridgePort(this);
    cartridgeCycle = cartridgePort.getCartridgeCycle();
    rom_2 = ROMHandler.getSystemROM(hostID, "c64");
    mouse = getMouse();
  }

  protected abstract MOS6510 getCPU();
  protected abstract VICII getVICII();

  /**
   * Storing the result in DATA lets the floating slots and color RAM's upper nibble reuse it on
   * later reads.
   */
  public int getDATA() {
    return (DATA = currentC64Bank.getDATA());
  }

  public void setDATA() {
    currentC64Bank.setDATA();
  }

  /**
   * Dispatches on bits 8-11 of AB, so 0xd040, for example, goes to the VIC-II just like 0xd000.
   */
  public int iogetByte() {
    switch (AB >> 8 & 0xf) {
    case 0x0:
    case 0x1:
    case 0x2:
    case 0x3:
      return vicii.getByte(AB);
    case 0x4:
      return d4xxIO.getByte(AB);
    case 0x5:
      return d5xxIO.getByte(AB);
    case 0x6:
      return d6xxIO.getByte(AB);
    case 0x7:
      return d7xxIO.getByte(AB);
    case 0x8:
    case 0x9:
    case 0xa:
    case 0xb:
      // Color RAM holds 4 bits; the upper nibble comes from DATA, e.g. DATA 0xa3 with stored 0x05
      // reads 0xa5.
      return (DATA & 0xf0
          | colorRAM[AB & 0x3ff]
              & 0xf);
    case 0xc:
      return cia1.getByte(AB);
    case 0xd:
      // serialIN runs before register 0, port A, is read.
      if ((AB & 0xf) == 0) {
        serialIN();
      }
      return cia2.getByte(AB);
    case 0xe:
      return dexxIO.getByte(AB);
    case 0xf:
      return dfxxIO.getByte(AB);
    // Unreachable, since the switch value is masked to 4 bits.
    default:
      return DATA;
    }
  }

  public void iosetByte() {
    switch (AB >> 8 & 0xf) {
    case 0x0:
    case 0x1:
    case 0x2:
    case 0x3:
      vicii.setByte(AB, DATA);
      break;
    case 0x4:
      d4xxIO.setByte(AB, DATA);
      break;
    case 0x5:
      d5xxIO.setByte(AB, DATA);
      break;
    case 0x6:
      d6xxIO.setByte(AB, DATA);
      break;
    case 0x7:
      // A write to exactly 0xd7ff while testBenchON is set stores DATA as Scheduler.exitCode and
      // runs testbenchCartridge; clearing the flag first sends later writes to d7xxIO.
      if (testBenchON && AB == 0xd7ff) {
        testBenchON = false;
        Scheduler.exitCode = DATA;
        testbenchCartridge.run();
      }
      else d7xxIO.setByte(AB, DATA);
      break;
    case 0x8:
    case 0x9:
    case 0xa:
    case 0xb:
      colorRAM[AB & 0x3ff] = DATA & 0x0f;
      break;
    case 0xc:
      cia1.setByte(AB, DATA);
      // check_lp runs after every first-CIA write and is empty in this class.
      check_lp();
      break;
    case 0xd:
      cia2.setByte(AB, DATA);
      // AB & 0xd is zero only for register offsets 0 and 2, port A and its data direction
      // register, e.g. 0xdd02 but not 0xdd01, so the VIC-II bank is reselected after those writes.
      if ((AB & 0xd) == 0) {
        setVICIIBus();
      }
      break;
    case 0xe:
      dexxIO.setByte(AB, DATA);
      break;
    case 0xf:
      dfxxIO.setByte(AB, DATA);
      break;
    default:
      break;
    }
  }

  /**
   * Reads the I/O byte at the peek address.
   * @return the I/O byte
   */
  public int ioPeekByte() {
    // Same page split as iogetByte but through the chips' peek methods and peekAddress; color RAM
    // returns only its 4 bits and serialIN is not called.
    switch (peekAddress >> 8 & 0xf) {
    case 0x0:
    case 0x1:
    case 0x2:
    case 0x3:
      return vicii.peek(peekAddress);
    case 0x4:
      return sidIO.peek(peekAddress);
    case 0x5:
      return d5xxIO.peek(peekAddress);
    case 0x6:
      return d6xxIO.peek(peekAddress);
    case 0x7:
      return d7xxIO.peek(peekAddress);
    case 0x8:
    case 0x9:
    case 0xa:
    case 0xb:
      return colorRAM[peekAddress & 0x3ff] & 0xf;
    case 0xc:
      return cia1.peek(peekAddress);
    case 0xd:
      return cia2.peek(peekAddress);
    case 0xe:
      return dexxIO.peek(peekAddress);
    case 0xf:
      return dfxxIO.peek(peekAddress);
    default:
      return DATA;
    }
  }

  /**
   * @return the SID clock
   */
  protected MasterClock getSIDClock() {
    // The constructor builds the SID with whatever clock this returns.
    return masterClock;
  }
  
  /**
   * Empty hooks: serialIN before CIA2 port A reads, serialOUT on CIA2 port A updates, check_lp
   * after CIA1 writes.
   */
  protected void serialIN() {
  }

  public void serialOUT() {
  }

  protected void check_lp() {
  }

  public void updateGameLoop(MasterClock masterClock) {
  }
  
  /**
   * All-RAM map: reads, writes, peeks and pokes use the RAM blocks; every other map extends this
   * one and keeps its poke.
   */
  public class Map_______ implements MemoryBank {

    @Override
    public int getDATA() { return getRAM(AB); }

    @Override
    public void setDATA() { updateRAM(AB, DATA); }
    
    @Override
    public int peek(int address) { return getRAM(address); }
    
    @Override
    public void poke(int peekAddress, int value) { updateRAM(peekAddress, value); }
  }

  /**
   * RAM with I/O at 0xd000-0xdfff for reads, writes and peeks.
   */
  class Map_____I_ extends Map_______ {
    @Override
    public int getDATA() {
      return (AB & 0xf000) == 0xd000 ? iogetByte()
          : getRAM(AB);
    }
    @Override
    public void setDATA() {
      if ((AB & 0xf000) == 0xd000) {
        iosetByte();
      } else {
        updateRAM(AB, DATA);
      }
    }
    @Override
    public int peek(int AB) {
      return (AB & 0xf000) == 0xd000 ? ioPeekByte() : getRAM(AB);
    }
  }

  /**
   * The test (AB & 0xa000) == 0xa000 matches 0xa000-0xbfff and 0xe000-0xffff, the second test adds
   * 0xd000-0xdfff; those read ROM, the rest RAM. Writes are inherited and go to RAM, even under
   * ROM.
   */
  class Map___B_CK extends Map_______ {
    @Override
    public int getDATA() {
      return (AB & 0xa000) == 0xa000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? rom_2[AB] : getRAM(AB);    
    }
    @Override
    public int peek(int AB) {
      return (AB & 0xa000) == 0xa000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? rom_2[AB] : getRAM(AB);
    }
  }

  /**
   * Same ROM ranges as the map above, but 0xd000-0xdfff is I/O; inherited writes reach the chips
   * only in that page.
   */
  class Map___B_IK extends Map_____I_ {
    @Override
    public int getDATA() {
      return (AB & 0xa000) == 0xa000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? iogetByte()
              : getRAM(AB);
    }
    @Override
    public int peek(int AB) {
      return (AB & 0xa000) == 0xa000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? ioPeekByte() : getRAM(AB);
    }

  }

  /**
   * ROM only at 0xe000-0xffff and I/O at 0xd000-0xdfff; 0xf000 addresses also satisfy the 0xd000
   * mask, so the ROM test must come first.
   */
  class Map_____IK extends Map_____I_ {
    @Override
    public int getDATA() {
      return (AB & 0xe000) == 0xe000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? iogetByte()
              : getRAM(AB);
    }
    @Override
    public int peek(int AB) {
      return (AB & 0xe000) == 0xe000 ? rom_2[AB]
          : (AB & 0xd000) == 0xd000 ? ioPeekByte() : getRAM(AB);
    }
  }

  /**
   * Every read from 0xd000 up, including the I/O page, comes from ROM; writes go to RAM.
   */
  class Map_____CK extends Map_______ {
    @Override
    public int getDATA() {
      return AB < 0xd000 ? getRAM(AB) : rom_2[AB];
    }
    @Override
    public int peek(int AB) {
      return AB < 0xd000 ? getRAM(AB) : rom_2[AB];
    }
  }

  /**
   * ROM only at 0xd000-0xdfff, e.g. 0xd234 reads rom_2[0xd234]; all other reads and all writes use
   * RAM.
   */
  class Map_____C_ extends Map_______ {
    @Override
    public int getDATA() {
      return (AB & 0xf000) == 0xd000 ? rom_2[AB] : getRAM(AB);
    }

    @Override
    public int peek(int AB) {
      return (AB & 0xf000) == 0xd000 ? rom_2[AB] : getRAM(AB);
    }
  }

  public void setDefaultMemoryBanks() {
    c64Banks[0] = map_______;
    c64Banks[1] = map_____C_;
    c64Banks[2] = map_____CK;
    c64Banks[3] = map___B_CK;
    c64Banks[4] = map_______;
    c64Banks[5] = map_____I_;
    c64Banks[6] = map_____IK;
    c64Banks[7] = map___B_IK;
  }

  /**
   * Copies a program image into RAM and sets zero-page values for the loaded range. Bytes from
   * offset 2 are the payload; with flag set the first two bytes give the little-endian load
   * address, otherwise the pointer at 0x2b/0x2c does. Files of 2 bytes or fewer load nothing and
   * return false.
   */
  public boolean loadPRG(byte[] file, boolean flag) {
    if (file.length > 2) {
      int filelength = 0;
      int eob = ramBank[0][0x38] << 8 | ramBank[0][0x37];
      int start = flag ? file[0] & 0xff | (file[1]&0xff)<<8 : ramBank[0][0x2b] | ramBank[0][0x2c] << 8;
      int offset = 2;
      for (int i = 0; i < file.length - offset; i++) {
        updateRAM(i + start & 0xffff, file[i + offset] & 0xff);
      }

      // One past the last loaded byte, e.g. start 0x0801 with 0x100 payload bytes gives 0x0901.
      int end = (start + file.length - offset) & 0xffff;
      updateRAM(0x0b, 0x4c);
      updateRAM(0x0f, 2);
      updateRAM(0x23, 0x08);
      // Writes end, low byte first, into the pairs 0x2d/0x2e, 0x2f/0x30 and 0x31/0x32.
      for (int zp = 0x2d; zp < 0x32; zp += 2) {
        updateRAM(zp, end & 0xff);
        updateRAM(zp+1, end >> 8);
      }
      updateRAM(0x36, 0xa0);

      updateRAM(0x49, 0);
      updateRAM(0x90, 0x40);
      updateRAM(0x94, 0x40);
      updateRAM(0xa3, 0x40);

      updateRAM(0xae, end & 0xff);
      updateRAM(0xaf, end >> 8);
      // filelength stays 0, so this length is 0 and the name pointer equals the value read from
      // 0x37/0x38.
      updateRAM(0xb7, filelength);
      updateRAM(0xb8, 01);
      updateRAM(0xb9, 0x60);
      updateRAM(0xba, 0);
      int filenameptr = eob - filelength;
      updateRAM(0xbb, filenameptr & 0xff);
      updateRAM(0xbc, filenameptr >> 8);
      updateRAM(0xc3, 1);
      updateRAM(0xc4, 0x08);
      cia1.setByte(0x07, 4);
      cia1.setByte(0x0f, 8);

      // True when the load address equals the 0x2b/0x2c pointer ignoring bit 0, e.g. 0x0800 and
      // 0x0801 match, 0xc000 does not; the pointer is reread after the copy.
      return (start & 0xfffe) == ((ramBank[0][0x2b] | ramBank[0][0x2c] << 8)
          & 0xfffe);
    }
    return false;
  }

  public void setULTIMAX(boolean set) {
    // XOR skips the bus rebuild when the mode is unchanged.
    if (set ^ ULTIMAX) {
      ULTIMAX = set;
      setVICIIBus();
    }
  }

  public void setVICIIBus() {
    // The bank is the inverted low two bits of port A: bits 11 select bank 0 at 0x0000, bits 00
    // bank 3 at 0xc000.
    int bank = ~cia2.PA.read() & 3;
    gfxram = gfxbanks[bank];
    switch (bank) {
    case 0:
      vicii.bus = ULTIMAX ? vicBusUltimax0x0000 : vicBus0x0000;
      break;
    case 1:
      vicii.bus = ULTIMAX ? vicBusUltimax0x4000 : vicBus0x4000;
      break;
    case 2:
      vicii.bus = ULTIMAX ? vicBusUltimax0x8000 : vicBus0x8000;
      break;
    case 3:
      vicii.bus = ULTIMAX ? vicBusUltimax0xc000 : vicBus0xc000;
      break;
    }
  }

  /**
   * Fetches from gfxram with a bank-relative address and sets AB to the full address by ORing in
   * the bank base held in mask.
   */
  public class MaskedVICIIBUS implements VICIIBUS {
    protected final int mask;

    public MaskedVICIIBUS(final int mask) {
      this.mask = mask;
    }

    /**
     * Phase-1 fetches land in DATA instead of being returned.
     */
    @Override
    public void getGFXBytePhi1(final int address) {
      DATA = getGFXBytePhi2(address);
    }

    @Override
    public int getGFXBytePhi2(final int address) {
      AB = mask | address;
      return gfxram[address];
    }
  }

  /**
   * Masked VIC-II bus with character generator ROM at 0x1000-0x1fff of the bank
   */
  public class MaskedChargenVICIIBUS extends MaskedVICIIBUS {
    MaskedChargenVICIIBUS(final int mask) {
      super(mask);
    }

    /**
     * Bank offsets 0x1000-0x1fff read rom_2 at the same offset in the 0xd000 page, e.g. offset
     * 0x1234 reads rom_2[0xd234].
     */
    @Override
    public int getGFXBytePhi2(final int address) {
      return ((AB = mask | address) & 0x3000) == 0x1000
          ? rom_2[address | 0xd000]
          : gfxram[address];
    }
  }

  class Ultimax extends MaskedVICIIBUS {
    Ultimax(final int mask) {
      super(mask);
    }

    /**
     * Bank offsets 0x3000-0x3fff come from the cartridge's getGFX; the rest from gfxram.
     */
    @Override
    public int getGFXBytePhi2(final int address) {
      return ((AB = mask | address) & 0x3000) == 0x3000
          ? cartridgePort.c64Cartridge[1].getGFX(address)
          : gfxram[address];
    }
  }

  /**
   * Each setter records its range's block ID and fetches that block under the current type; getRAM
   * then indexes ramBank directly.
   */
  public void setRAM0x0000(int block) {
    memoryBlockID[0] = block;
    ramBank[0] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
  }  
  public void setRAM0x4000(int block) {
    memoryBlockID[1] = block;
    ramBank[1] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
  }
  public void setRAM0x8000(int block) {
    memoryBlockID[2] = block;
    ramBank[2] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
  }

  public void setRAM0xc000(int block) {
    memoryBlockID[3] = block;
    ramBank[3] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, block);
  }


  public void updateMemoryBlocks(int type) {
    currentMemoryBlock = type;
    ramBank[0] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[0]);
    ramBank[1] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[1]);
    ramBank[2] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[2]);
    ramBank[3] = memoryBlockManager.getMemoryBlock(currentMemoryBlock, memoryBlockID[3]);
  }

  public void updateGFXMemoryBlocks() {
    updateGFXMemoryBlocks(currentGFXMemoryBlock);
  }
  
  /**
   * setVICIIBus runs last so gfxram picks up the refreshed array instead of the old one.
   */
  public void updateGFXMemoryBlocks(final int type) {
    currentGFXMemoryBlock = type;
    for (int i = 0; i < gfxbanks.length; i++)
      gfxbanks[i] =
          memoryBlockManager.getMemoryBlock(currentGFXMemoryBlock, VA16_17 | i);
    setVICIIBus();
  }

  public int getRAM(int AB) {
    // The top two address bits pick the block and the low 14 the offset, e.g. 0xd020 is block 3
    // offset 0x1020; AB must lie in 0-0xffff.
    return ramBank[AB >> 14][AB & 0x3fff];
  }

  protected void resetRAM() {
    updateMemoryBlocks(16);
    updateGFXMemoryBlocks(16);
  }
  
  public void softReset() {
    // Points the inherited cpu field back at the 6510; changeMemConfig comes after defaultState so
    // the memory map follows the reset port.
    cpu = mos6510;
    cartridgePort.reset();
    mos6510.defaultState();
    mos6510.changeMemConfig();
  }

  protected void clearRam() {
    // Fills 64K in 128-byte runs: 0xff then 0x00 in 0x0000-0x3fff and 0xc000-0xffff, reversed in
    // 0x4000-0xbfff. Each pass writes 256 bytes, so p meets 0x4000 and 0xc000 exactly at a pass
    // start.
    int p = 0;
    int ram0 = 0xff, ram1 = 0x00;
    for (int i = 0; i < 256; i++) {
      if (p == 0x4000) {
        ram0 = 0x00;
        ram1 = 0xff;
      }
      if (p == 0xc000) {
        ram0 = 0xff;
        ram1 = 0x00;
      }
      for (int j = 0; j < 128; j++) {
        updateRAM(p++, ram0);
      }
      for (int j = 0; j < 128; j++) {
        updateRAM(p++, ram1);
      }
    }
    Arrays.fill(colorRAM, 0);
  }

  @Override
  public int command(String[] arg, ConsoleWindow console) {
    // Returns 0 when handled, 1 for an unknown command and 2 for an io argument other than 0xd000.
    switch (arg[0]) {
    case "io":
      if (arg.length == 1) {
        console.writeln(vicii.vicDump(true));
        return 0;
      } else {
        int[] convertedArgs = MachineMonitorUI.getConvertedArgs(arg);
        switch (convertedArgs[0]) {
        case 0xd000:
          console.writeln(vicii.vicDump(false));
          return 0;
        default:
          return 2;
        }
      }
    case "vd":
      console.writeln(vicii.vicDump());
      return 0;
    default:
      return 1;
    }
  }

  protected abstract MouseDevice getMouse();

  @Override
  protected void createState() {
    // Write order must match restoreState: clock tick, 6510 output, input and ddr, then type-16
    // RAM blocks 12-15.
    ssw(3, masterClock.tick);

    ssw(0, mos6510.output);
    ssw(0, mos6510.input);
    ssw(0, mos6510.ddr);

    for (int ramBank = 0; ramBank < 4; ramBank++) {
      ssw(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
    }
  }

  @Override
  public void restoreState(byte[] state) {
    // A snapshot of exactly 0x10004 bytes uses the other layout: no clock or input field, and an
    // extra field after ddr that is read and ignored.
    boolean newSS = state.length != 0x10004;
    ss_pos = 0;
    snapshot = state;

    // The clock value is read past, not restored.
    if (newSS) ssr(3);

    mos6510.output = ssr(0);
    if (newSS) mos6510.input = ssr(0);
    mos6510.ddr = ssr(0);
    if (!newSS) ssr(1);

    for (int ramBank = 0; ramBank < 4; ramBank++) {
      ssr(memoryBlockManager.getMemoryBlock(16, ramBank + 12));
    }
  }

  @Override
  public void cleanState() {
    // Rebuilds the CPU memory map and VIC-II bus from the current 6510 port and CIA2 values.
    mos6510.changeMemConfig();
    setVICIIBus();
  }

  @Override
  public boolean include() { return true; }
}
