/*
 * Emulates a raster video chip one bus cycle at a time. Each clockCycle call runs one step of the
 * executeCycle state machine, which fetches screen, colour and sprite data over the bus, writes
 * eight pixels into the inherited pixels buffer, advances raster lines and raises CPU interrupts.
 * CPU register writes go through setByte into a 64-entry table of VICIIRegister objects, and many
 * of them apply their effect later. Some wait for the end of the cycle: eocRequired switches the
 * state to UPDATE. Others wait for a given pixel: update_reg selects the per-pixel
 * Display_mode_update. Drawing goes through a Display_mode chosen by drawmode bits and a GFXmode
 * pen array chosen by displaymode, while CPU stalls follow the BA_signal shift register and the
 * three AEC_signal objects.
 */
package mos.videochip.vicii;

import static mos.videochip.vicii.DecodeVICII.*;

import mos.cpu.Decode6502;
import mos.cpu.MOS6510;

import pcb.ComputerPLA;
import pcb.GPU;
import pcb.PLA;

import ui.Components;
import ui.video.VideoSignal;

public class VICII extends GPU
{
	/**
	 * All phi1 and phi2 graphics reads go through this bus; results come back in memory.DATA or
	 * the returned byte.
	 */
	public VICIIBUS bus;

	/**
	 * State that was due to run when a VBLANK step was inserted; the VBLANK case runs it before
	 * its own work.
	 */
	private CYCLES v_blank_cycle;
	int cycles_per_line, lines_per_frame;
	int start_of_v_sync, end_of_v_sync;
	int vBlankStart, vBlankEnd;
	boolean refreshDRAMOn;
	public MODEL requestedModel = MODEL.PAL;
	public MODEL currentModel = null;
	AEC_signal aec_signal;
	protected VICIIRegister register;
	private int x;
	/**
	 * Indexed by an X coordinate with its low three bits cleared (0x1f8 in setX); each entry is a
	 * mask of the sprites whose X falls in that eight-pixel group.
	 */
	private final int[] xpos = new int[0x200];
	/**
	 * Indexed by a sprite Y register value; each entry is a mask of the sprites at that Y,
	 * compared against the low 8 bits of raster.
	 */
	private final int[] ypos = new int[0x100];
	/**
	 * The three AEC states carry ids 0, 1 and 2, which switchAEC and the snapshot use to pick them
	 * again.
	 */
	private final AEC_signal aec_rdy_t = new AEC_signal(0);
	final AEC_signal aec_rdy_f = new AEC_signal_RDY_false(1);
	private final AEC_signal aec_false = new AEC_signal_false();
	/**
	 * borderflipflop and plot hold one of these two objects. gfxON fetches into the pipeline and
	 * draws graphics; gfxOFF only draws through the current mode.
	 */
	private final Pixels
		gfxON = new GFX(), gfxOFF = new Pixels();
	private Pixels borderflipflop, plot;
	private CYCLES cycle;
	private int count;
	private boolean DEN, CSEL, DENSet, RSEL, displaystate;
	boolean badline;
	/**
	 * ref is the refresh address, stepped down by refreshDRAM. mask is ANDed into every graphics
	 * fetch address and becomes 0x39ff while bit 6 of register 0x11 is set, which clears address
	 * bits 9 and 10.
	 */
	private int ref = 0x3fff, mask = 0x3fff;
	
	int VMLI;
	int VC;
	/*
	The RC register provides the scan line of the current character
	*/
	private int RC, CharBase, CB;
	private boolean bitmap;
	private int VM, spritePTRbase;

	/**
	 * 41 entries because VMLI restarts at 1 in REFRESH4, so indexes 1..40 are used, as createState
	 * also shows.
	 */
	final int[] cbuf = new int[41], vbuf = new int[41];

	private Simple_Color[] pen;
	private final Color border;
	private final Color[] background = new Color[4];
	private final Color MM0 = new Color("MM0"), MM1 = new Color("MM1");
	/**
	 * Lookup tables indexed by a fetched byte. Each gives a value holding eight two-bit pen
	 * indexes, which the draw loops consume two bits per pixel.
	 */
	private int[] gfxbits, mcstate;
	private GFXmode gfxmode;
	private final GFXmode[] gfxmodes = new GFXmode[16];
	private Display_mode mode;
	private final Display_mode[] modes = new Display_mode[8];
	private boolean mcshifter;
	private int cellIndex, XSCROLL, YSCROLL;
	/*
	Bit 0 = multicolor (MCM), bit 1 = bitmap (BMM), bit 2 = extended color (ECM),
	bit 3 = border on
	*/
	private int displaymode = -1;
	/**
	 * drawmode bit 0 means sprites are active, bit 1 means the border is on, and bit 2 means a
	 * register update is pending; the value indexes modes. pipe0 holds the graphics byte just
	 * fetched in its low byte and its VMLI cell index from bit 8 up, and pipe1 holds the previous
	 * cycle's value for drawGFX7.
	 */
	private int drawmode, gbuf, mcbit, pipe0, pipe1;
	private boolean bm_hi_lo;
	final ComputerPLA memory;
	int viciibus;
	public int[] colorram;
	/**
	 * Shift register of pending bus-available steps. shift_BA moves it right once per step, and
	 * the CPU stays stopped while any of the low four bits remain set.
	 */
	int BA_signal;
	private int VCBASE;
	final MOS6510 cpu;
	private final int IRQnumber;
	/**
	 * IFR bits 0..3 are the raster, sprite-background, sprite-sprite and light-pen sources (masks
	 * 1, 2, 4 and 8 in triggerIRQ); bit 7 is set by updateIRQ when any flagged source is also
	 * enabled in IER.
	 */
	private int IFR, IER, rasterlatch;
	private boolean rastercantrigger;
	/**
	 * flipflop marks the sprites whose MCBASE is reloaded at UPDATEMCBASE. mobcheckDMA_2 toggles
	 * it each line for Y-expanded sprites, while writes to register 0x17 force it on for sprites
	 * without expansion.
	 */
	private int triggerSprDMA, flipflop;
	public int DMA;
	private int Xshift;
	private final VICIIRegister
		spr_x_hi,
		spr_en,
		sprY_exp,
		memptr,
		spr_pri;
	private final SpriteCollision spr_spr, spr_bgd;
	private int sprdisplay, spriteready, spritecol, start_sprite_shift;
	private boolean ntscnew;
	public boolean ntsc;
	protected final VICIIRegister registers[] = new VICIIRegister[64];
	private final Sprite_Register spr_mc, spr_x_expand;
	/**
	 * Indexed by an eight-bit sprite mask; each entry lists the sprites whose bits are set, in
	 * ascending number. sprites[0] of an entry is therefore the lowest-numbered sprite in the
	 * mask.
	 */
	private final ProcessSprites[] processGFX = new ProcessSprites[256];
	private boolean ACKNOWLEDGE_VBLANK;
	protected int raster;
	int cycleID;
	private CYCLES currentCycle;
	private boolean VBLANKON;
	private boolean lp_can_trigger;
	protected boolean lightPen;

	public VICII(MOS6510 cpu, ComputerPLA memory, int[] colorram)
	{
		super(new String[]{"colodore", "Pepto_PAL"});
		this.cpu = cpu;
		this.memory = memory;
		this.colorram = colorram;
		// The CPU's IRQ line number for this chip, used for every setState and clearState call in
		// updateIRQ.
		IRQnumber = cpu.IRQ.getStateNumber();
		for(int loop = 0; loop < 8; loop++)
			sprites[loop] = new Sprite(loop);
		// Fills the list from index count-1 downward while s runs from 7 to 0. For i = 0b101,
		// count = 2: sprite 2 goes to index 1, then sprite 0 to index 0, giving [sprite0,
		// sprite2].
		for(int i = 0; i < 256; i++)
		{
			int count = Integer.bitCount(i);
			Sprite[] setSprites = new Sprite[count];
			for(int s = 7; s >= 0; s--)
				if((i & (1 << s)) == (1 << s))
					setSprites[--count] = sprites[s];
			processGFX[i] = new ProcessSprites(setSprites);
		}
		// The X high-bit byte is applied at end of cycle, when every sprite recomputes its xpos
		// entry through setXhi.
		registers[0x10] = spr_x_hi = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				value = data;
				eocRequired();
			}
			
			@Override
			public void endOfCycle()
			{
				for(Sprite s : sprites)
					s.setXhi();
			}
		};
		// Register 0x11 applies in stages: d011_3, d011_4 and d011_5 run on successive pixels
		// during the update, and endOfCycle handles raster matching and badline CPU stalls.
		registers[0x11] = new VICIIRegister()
		{
			private int bitchange;
			
			@Override
			public void setByte(int data)
			{
				bitchange = value ^ data;
				value = data;
				update_reg();
				// update() fires when pixelPos, counting from 0, equals updatePos. The first stage
				// therefore runs on the fourth pixel after the write, and the next two on the
				// fifth and sixth.
				updatePos = 3;
				if((value & 64) == 64)
					mask = 0x39ff;
				else
					if((displaymode & 7) == 4 && CB < 0x2000)
						mask = 0x3fff;
				if((bitchange & 32) == 32)
				{
					if((value & 32) == 32)
					{
						bitmap = true;
						updateCharBase();
					}
					else
						bm_hi_lo = true;
				}
				// Bit 7 of the written byte becomes bit 8 of the raster compare value. For
				// example, 0x9b keeps the low byte and adds 0x100.
				rasterlatch = (value & 0x80) << 1 | rasterlatch & 0xff;
				YSCROLL = value & 7;
				DENSet |= (DEN = (value & 0x10) == 0x10) && raster == 0x30;
				RSEL = (value & 8) == 8;
				// Changing RSEL on a top or bottom border line switches the border flip-flop at
				// once, except during the cycle numbered cycles_per_line.
				if(cycleID != cycles_per_line)
					if(raster == (RSEL ? 0xfb : 0xf7))
						borderflipflop = gfxOFF;
					else
						if(raster == (RSEL ? 0x33 : 0x37) && DEN)
							borderflipflop = gfxON;
				eocRequired();
			}
			
			@Override
			public int getByte()
			{
				// Bit 7 reads back as bit 8 of the current raster line instead of the written bit.
				return value & 0x7f | (raster & 0x100) >> 1;
			}
			
			@Override
			protected void updateReg()
			{
				switch(updatePos)
				{
				case 3:
					d011_3();
					updatePos++;
					break;
				case 4:
					d011_4();
					updatePos++;
					break;
				case 5:
					d011_5();
					
				}
			}
			
			private void d011_3()
			{
				// Bits 5 and 6 of the value map to displaymode bits 1 and 2. This stage only adds
				// newly set bits; d011_4 and d011_5 clear them one pixel later each.
				setmode(displaymode | (value >> 4) & 6);
				bitmap = (value & 32) == 32;
				updateCharBase();
				mask = (value & 64) == 64 ? 0x39ff : 0x3fff;
			}
			
			private void d011_4()
			{
				if((bitchange & 64) == 64)
					setmode(displaymode & ((((value >> 4) & 2) | 0xfffffffd)));
			}
			
			private void d011_5()
			{
				setmode(displaymode & ((((value >> 4) & 6) | 0xfffffff9)));
				if(!mcshifter)
					if(bm_hi_lo)
						if((displaymode & 3) == 1)
						{
							// Copies the high bit of each two-bit pen pair into its low bit, so
							// pair 10 becomes 11 and pair 01 becomes 00; the pipelines get the
							// same treatment depending on XSCROLL.
							gbuf &= 0xaaaa;
							gbuf |= gbuf >> 1;
							if(XSCROLL == 0)
							{
								pipe0 &= 0xfaa;
								pipe0 |= (pipe0 & 0xff) >> 1;
							}
							if(XSCROLL >= 6)
							{
								pipe1 &= 0xfaa;
								pipe1 |= (pipe1 & 0xff) >> 1;
							}
						}
				if(DENSet)
					badline = (raster & 7) == YSCROLL;
				end_update();
			}
			
			@Override
			public void endOfCycle()
			{
				if(mcshifter)
					gfxbits = mcstate;
				bm_hi_lo = false;
				// The raster compare check is skipped on cycle 1, and a badline turns on
				// displaystate for the rest of the line.
				if(cycleID != 1)
				{
					checkRasterMatches();
					displaystate |= badline;
				}
				// Only cycles 12..54 react: a badline stops the CPU with BA_signal bit 3, and
				// otherwise the CPU restarts and all BA bits clear.
				if(cycleID > 11 && cycleID < 55)
					if(badline)
					{
						stop_cpu();
						BA_signal |= 8;
					}
					else
					{
						start_cpu();
						BA_signal = 0;
					}
			}
		};
		registers[0x12] = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				value = data;
				// Replaces the low eight bits of the compare value and keeps bit 8 from register
				// 0x11.
				rasterlatch = rasterlatch & 0x100 | data;
				eocRequired();
			}
			
			@Override
			public int getByte()
			{
				return raster & 0xff;
			}
			
			@Override
			public void endOfCycle()
			{
				checkRasterMatches();
			}
		};
		registers[0x13] = new ReadOnlyRegister();
		registers[0x14] = new ReadOnlyRegister();
		registers[0x15] = spr_en = new VICIIRegister();
		registers[0x16] = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				// Only a change of bit 4 starts a staged update: pixel 3 then 6 when the bit turns
				// on, pixel 4 then 7 when it turns off.
				if(((data ^ value) & 0x10) == 0x10)
				{
					update_reg();
					updatePos = (data & 0x10) == 0x10 ? 3 : 4;
				}
				// Bits 6 and 7 always read back as 1.
				value = data | 0xc0;
				CSEL = (value & 8) == 8;
				eocRequired();
			}
			
			@Override
			protected void updateReg()
			{
				switch(updatePos)
				{
				case 3:
					updatePos = 6;
					setmode(displaymode | 1);
					if(!mcshifter)
						gbuf |= gbuf >> 1 & 0x5555;
					break;
				case 4:
					updatePos = 7;
					setmode(displaymode & ~1);
					break;
				case 6:
					// Three pixels after the mode bit, the shift tables change; an active
					// multicolour shifter has gbuf converted through HIRES_MC or MC_HIRES and
					// keeps its saved low pen bits in mcbit.
					mcstate = gfxtableMC;
					if(mcshifter)
					{
						gbuf = HIRES_MC(gbuf >> 2);
						gbuf <<= 2;
						gbuf |= mcbit;
						gfxbits = mcstate;
					}
					end_update();
					break;
				case 7:
					gfxbits = (mcstate = gfxtable);
					if(mcshifter)
					{
						if((XSCROLL & 1) == 1)
						{
							gbuf = MC_HIRES((gbuf << 2) | (gbuf & 3));
							gbuf = gbuf >> 2;
						}
						else
							gbuf = MC_HIRES(gbuf);
					}
					end_update();
				}
			}
			
			@Override
			public void endOfCycle()
			{
				// XSCROLL takes the new value only at end of cycle, so the current cycle's pixels
				// use the old scroll.
				XSCROLL = value & 7;
			}
		};
		registers[0x17] = sprY_exp = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				value = data;
				// A write during UPDATEMCBASE reloads MC from spriteCrunch for sprites that have
				// both their expansion bit and their flipflop bit clear.
				if(cycle == CYCLES.UPDATEMCBASE)
					for(Sprite s : processGFX[~(data | flipflop) & 0xff].sprites)
						s.MC = spriteCrunch[s.MCBASE];
				flipflop |= ~data & 0xff;
			}
		};
		registers[0x18] = memptr = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				value = data | 1;
				// Bits 4..7 pick the screen base. For example, 0x14 gives VM = 0x400 and sprite
				// pointers at 0x7f8..0x7ff; bit 0 always reads as 1.
				VM = (data & 0xf0) << 6;
				spritePTRbase = 0x3f8 | VM;
				updateCharBase();
			}
		};
		registers[0x19] = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				// Writing 1 to a flag bit clears it; the IRQ line is re-evaluated at end of cycle.
				IFR &= ~(data & 0xf);
				eocRequired();
			}
			
			@Override
			public int getByte()
			{
				return IFR | 0x70;
			}
			
			@Override
			public void endOfCycle()
			{
				updateIRQ();
			}
		};
		registers[0x1a] = new VICIIRegister()
		{
			@Override
			public void setByte(int data)
			{
				value = data;
				// Only the low four bits enable sources; the upper four read back as 1.
				IER = data & 0xf;
				eocRequired();
			}
			
			@Override
			public int getByte()
			{
				return IER | 0xf0;
			}
			
			@Override
			public void endOfCycle()
			{
				updateIRQ();
			}
		};
		registers[0x1b] = spr_pri = new VICIIRegister()
		{
			{
				// Priority changes take effect on the sixth pixel after the write.
				updatePos = 5;
			}
			
			@Override
			public void setByte(int data)
			{
				value = data;
				update_reg();
				register = this;
			}
			
			@Override
			public void updateReg()
			{
				for(Sprite s : sprites)
				{
					s.set_priority();
					end_update();
				}
			}
		};
		registers[0x1c] = spr_mc = new Sprite_Register()
		{
			@Override
			public void updateReg()
			{
				// After the staged shifter update, each sprite re-reads its multicolour bit to
				// choose its pen mask.
				super.updateReg();
				for(Sprite s : sprites)
					s.setMultiColor();
			}
		};
		registers[0x1d] = spr_x_expand = new Sprite_Register();
		registers[0x1e] = spr_spr = new SpriteCollision();
		registers[0x1f] = spr_bgd = new SpriteCollision();
		registers[0x20] = border = new Color("BORDER");
		for(int i = 0; i < background.length; i++)
			registers[i + 0x21] = background[i] = new Color("BACKGROUND_" + i);
		registers[0x25] = MM0;
		registers[0x26] = MM1;
		// Registers 0x2f..0x3f ignore writes and read 255. Entries 0x00..0x0f and 0x27..0x2e are
		// filled by the Sprite constructors.
		for(int i = 0x2f; i < registers.length; i++)
			registers[i] = new VICIIRegister()
			{
				@Override
				public int getByte()
				{
					return 255;
				}
			};
		cycle = CYCLES.SPRITE3DMA0_1;
		Simple_Color cbufcolor = new Simple_Color();
		Simple_Color cbuf8 = new Simple_Color();
		Simple_Color vbuflo = new Simple_Color();
		Simple_Color vbufhi = new Simple_Color();
		Simple_Color ecmcolor = new Simple_Color();
		Simple_Color nocolor = new Simple_Color();
		// Each pen array maps a two-bit pixel value to a colour. The shared Simple_Color objects
		// such as cbufcolor are rewritten by setColors for each cell, so one array serves every
		// cell.
		final Simple_Color[] stm = new Simple_Color[]
		{
			background[0].color, background[0].color, cbufcolor,
			cbufcolor
		};
		final Simple_Color[]
			mtm = new Simple_Color[]
			{
				background[0].color, background[1].color, background[2].color,
				cbuf8
			},
			bmm = new Simple_Color[]
			{
				vbuflo, vbuflo, vbufhi, vbufhi
			},
			mbm = new Simple_Color[]
			{
				background[0].color, vbufhi, vbuflo, cbufcolor
			},
			ecm = new Simple_Color[]
			{
				ecmcolor, ecmcolor, cbufcolor, cbufcolor
			},
			ill = new Simple_Color[]
			{
				nocolor, nocolor, nocolor, nocolor
			},
			bor = new Simple_Color[]
			{
				border.color, border.color, border.color,
				border.color
			};
		gfxmodes[0] = new GFXmode(stm)
		{
			@Override
			void setColors()
			{
				cbufcolor.value = cbuf[cellIndex];
			}
		};
		gfxmodes[1] = new GFXmode(mtm) //Multi color text
		{
			@Override
			void setColors()
			{
				mcshifter = (cbuf[cellIndex] & 8) == 8;
				cbuf8.value = cbuf[cellIndex] & 7;
				gfxbits = mcshifter ? mcstate : gfxtableMTM;
			}
		};
		gfxmodes[2] = new GFXmode(bmm) //Standard bitmap mode
		{
			@Override
			void setColors()
			{
				vbuflo.value = vbuf[cellIndex] & 0xf;
				vbufhi.value = vbuf[cellIndex] >> 4;
			}
		};
		gfxmodes[3] = new GFXmode(mbm) //Multicolor bitmap mode
		{
			@Override
			void setColors()
			{
				vbuflo.value = vbuf[cellIndex] & 0xf;
				vbufhi.value = vbuf[cellIndex] >> 4;
				cbufcolor.value = cbuf[cellIndex];
			}
		};
		gfxmodes[4] = new GFXmode(ecm) //Extended background color text
		{
			@Override
			void setColors()
			{
				// In this mode the top two bits of the screen byte select one of four background
				// registers for pens 0 and 1.
				colors[1] = colors[0] = background[vbuf[cellIndex] >> 6].color;
				cbufcolor.value = cbuf[cellIndex];
			}
		};
		gfxmodes[5] = new GFXmode(ill)
		{
			@Override
			void setColors()
			{
				mcshifter = (cbuf[cellIndex] & 8) == 8;
				gfxbits = mcshifter ? mcstate : gfxtableMTM;
			}
		};
		// Modes 6 and 7 map every pen to nocolor.
		gfxmodes[6] = gfxmodes[7] = new GFXmode(ill);
		// With displaymode bit 3 set the border is on, and every pen gives the border colour;
		// modes 9 and 13 still track the multicolour shifter.
		gfxmodes[12] = gfxmodes[8] = gfxmodes[10] = gfxmodes[11] = gfxmodes[15] = gfxmodes[14] = new GFXmode(bor);
		gfxmodes[9] = gfxmodes[13] = new GFXmode(bor)
		{
			@Override
			void setColors()
			{
				mcshifter = (cbuf[cellIndex] & 8) == 8;
				gfxbits = mcshifter ? mcstate : gfxtableMTM;
			}
		};
		// The index is drawmode. Entries 0 and 2 draw without sprites, 1 draws sprites with the
		// border open, 3 draws sprites under the border, and 4..7 step pixel by pixel for a
		// pending register update.
		modes[0] = modes[2] = new GFX_Display_mode();
		modes[1] = new Display_mode();
		modes[3] = new Sprite_Display_mode_BorderON();
		Display_mode updatemode = new Display_mode_update();
		for(int m = 0; m < 4; m++)
			modes[m + 4] = updatemode;
		borderflipflop = plot = gfxOFF;
		aec_signal = aec_rdy_t;
		mcstate = (gfxbits = gfxtable);
		setmode(0);
		borderon();
	}
	
	@Override
	protected VideoSignal getVideoSignal()
	{
		return Components.getVideo(0);
	}
	
	@Override
	protected String get_name()
	{
		return "vicii";
	}
	
	public void clockCycle()
	{
		// spriteX gives this cycle's X position. Sprites that are displayed and grouped at that X
		// are marked to start shifting, and cycleID advances.
		start_sprite_shift = sprdisplay & xpos[x = spriteX[cycleID++]];
		executeCycle();
		// The bus value is reset after the cycle, so a byte seen later in the cycle is 0xff unless
		// something sets it again.
		viciibus = 0xff;
		// Each collision register raises its interrupt once; can_trigger is set again only when a
		// read clears the register.
		if(spr_bgd.can_trigger && spr_bgd.value != 0)
		{
			spr_bgd.can_trigger = false;
			triggerIRQ(2);
		}
		if(spr_spr.can_trigger && spr_spr.value != 0)
		{
			spr_spr.can_trigger = false;
			triggerIRQ(4);
		}
	}
	
	@Override
	public void switchModel()
	{
		// Timing is rebuilt only when the model changes, but the screen size and clocks below are
		// re-applied on every call.
		if(requestedModel != currentModel)
		{
			currentModel = requestedModel;
			selectModel(currentModel);
			switch(requestedModel)
			{
			case PAL:
				ntscnew = false;
				ntsc = false;
				sx = 94;
				displayWidth = 389;
				sy = 24;
				displayHeight = 270;
				cycle = CYCLES.SPRITE3DMA0_1;
				start_of_v_sync = 303;
				end_of_v_sync = start_of_v_sync + 4;
				vBlankStart = 300;
				vBlankEnd = 311;
				cycles_per_line = 63;
				lines_per_frame = 312;
				break;
			case NTSC:
				ntscnew = true;
				ntsc = true;
				sx = 94;
				displayWidth = 396;
				sy = 7;
				displayHeight = 247;
				cycle = CYCLES.SPRITE3DMA2;
				start_of_v_sync = 17;
				end_of_v_sync = start_of_v_sync + 4;
				vBlankStart = 13;
				vBlankEnd = 24;
				cycles_per_line = 65;
				lines_per_frame = 263;
				break;
			case NTSCOLD:
				ntsc = true;
				ntscnew = false;
				sx = 94;
				displayWidth = 396;
				sy = 7;
				displayHeight = 247;
				cycle = CYCLES.SPRITE3DMA0_1;
				start_of_v_sync = 17;
				end_of_v_sync = start_of_v_sync + 4;
				vBlankStart = 13;
				vBlankEnd = 24;
				cycles_per_line = 64;
				lines_per_frame = 262;
			}
			resetRaster();
			cycleID = 1;
			pos = 0;
		}
		screenComponent.setDefaultWidth(sx, displayWidth, cycles_per_line * 8);
		screenComponent.setDefaultHeight(sy, displayHeight, lines_per_frame);
		videoSignal.setDotClock(ntsc ? 8181816 : 7881984);
		memory.setClockSpeed(ntsc ? 1022727 : 985248);
	}
	
	@Override
	protected void prepareForDisplay()
	{
		videoSignal.allowDynamicResize = false;
		videoSignal.setDotClock(ntsc ? 8181816 : 7881984);
	}
	
	private void executeCycle()
	{
		// One case per bus cycle, each setting the next state. PAL runs 5 refresh, 3 start, 36
		// FETCHGC, FETCHGCEND, 2 idle, VCVCBASE, CHECKSPRITEDISPLAY and 14 sprite states, which is
		// 63. Old NTSC adds the NTSC states for 64, and new NTSC adds SPRITE7DMA2 and
		// REFRESH1_NTSC for 65.
		switch(cycle)
		{
		case UPDATE:
			// A pending register runs the saved state first, then its endOfCycle, so the write's
			// effect lands after this cycle's pixels.
			cycle = currentCycle;
			executeCycle();
			register.endOfCycle();
			break;
		// Sprite 7's last data fetch shares this cycle with the first refresh read.
		case REFRESH1:
			(sprites[7]).dma2cycle();
			aec_rdy_t.refreshDRAM();
			cycle = CYCLES.REFRESH2;
			break;
		case REFRESH2:
			aec_rdy_t.refreshDRAM();
			mode.pixel8();
			if(badline)
			{
				stop_cpu();
				BA_signal |= 8;
			}
			cycle = CYCLES.REFRESH3;
			break;
		case REFRESH3:
			aec_signal.refreshDRAM();
			mode.pixel8();
			cycle = CYCLES.REFRESH4;
			break;
		case REFRESH4:
			aec_signal.refreshDRAM();
			mode.pixel8();
			// VC restarts from VCBASE and VMLI from 1; on a badline RC restarts and the character
			// base takes the pending CB.
			VC = VCBASE;
			VMLI = 1;
			if(badline)
			{
				RC = 0;
				CharBase = CB;
			}
			cycle = CYCLES.REFRESH5;
			break;
		case REFRESH5:
			aec_signal.refreshDRAM();
			mode.pixel8();
			cycle = CYCLES.UPDATEMCBASE;
			refreshDRAMOn = false;
			break;
		case UPDATEMCBASE:
			fetchG_C_start();
			mode.pixel8();
			borderflipflop.updateGFXpipe();
			// Only sprites marked in flipflop copy MC into MCBASE, or stop DMA once MC reached 63.
			for(Sprite s : processGFX[flipflop].sprites)
				s.MCBASE_MC();
			cycle = CYCLES.STARTSCREEN;
			break;
		case STARTSCREEN:
			fetchG_C_start();
			mode.pixel8();
			borderflipflop.updateGFXpipe();
			// plot takes the border flip-flop's value for this line, which decides whether the 40
			// fetches draw graphics.
			plot = borderflipflop;
			plot.enable();
			cycle = CYCLES.CSELSTART;
			break;
		case CSELSTART:
			fetchG_C_start();
			plot.CSELstart();
			plot.updateGFXpipe();
			cycle = CYCLES.FETCHGC;
			// FETCHGC then runs 36 times. Together with UPDATEMCBASE, STARTSCREEN, CSELSTART and
			// the end state, that makes 40 fetches filling cbuf and vbuf slots 1..40.
			count = 36;
			break;
		case FETCHGC:
			fetchG_C_start();
			plot.gfx0_7();
			plot.updateGFXpipe();
			count--;
			if(count == 0)
				cycle = ntsc ? CYCLES.FETCHGCEND_NTSC : CYCLES.FETCHGCEND;
			break;
		case FETCHGCEND:
			fetchG_C_start();
			plot.gfx0_7();
			plot.updateGFXpipe();
			mobcheckDMA();
			cycle = CYCLES.IDLE1;
			break;
		case IDLE1:
			idle();
			plot.CSELend0();
			// pipe1 takes the last fetched cell, and pipe0 keeps its cell index but drops the data
			// byte for the next drawGFX7.
			pipe1 = pipe0;
			pipe0 &= 0xff00;
			mobcheckDMA_2();
			cycle = CYCLES.IDLE2;
			break;
		case IDLE2:
			idle();
			plot.gfx0_7();
			pipe1 = pipe0;
			aec_signal.shift_BA();
			if(CSEL)
				borderon();
			cycle = CYCLES.VCVCBASE;
			break;
		case VCVCBASE:
			(sprites[0]).PTR();
			VC_BASE_VC();
			cycle = CYCLES.CHECKSPRITEDISPLAY;
			break;
		case CHECKSPRITEDISPLAY:
			check_spr_display_PAL();
			cycle = CYCLES.SPRITE0DMA2;
			break;
		case SPRITE0DMA2:
			(sprites[0]).dma2cycle();
			(sprites[1]).PTR();
			cycle = CYCLES.SPRITE1DMA0_1;
			break;
		case SPRITE1DMA0_1:
			(sprites[1]).dma0cycle();
			cycle = CYCLES.SPRITE1DMA2;
			break;
		case SPRITE1DMA2:
			(sprites[1]).dma2cycle();
			(sprites[2]).PTR();
			cycle = CYCLES.SPRITE2DMA0_1;
			break;
		case SPRITE2DMA0_1:
			(sprites[2]).dma0cycle();
			cycle = CYCLES.SPRITE2DMA2;
			break;
		case SPRITE2DMA2:
			(sprites[2]).dma2cycle();
			(sprites[3]).PTR();
			cycle = CYCLES.SPRITE3DMA0_1;
			// New NTSC advances the raster one cycle later, in SPRITE3DMA0_1.
			if(ntsc && ntscnew)
				break;
			updateRaster();
			break;
		case SPRITE3DMA0_1:
			(sprites[3]).dma0cycle();
			cycle = CYCLES.SPRITE3DMA2;
			if(ntscnew)
				updateRaster();
			break;
		case SPRITE3DMA2:
			(sprites[3]).dma2cycle();
			(sprites[4]).PTR();
			cycle = CYCLES.SPRITE4DMA0_1;
			break;
		case SPRITE4DMA0_1:
			(sprites[4]).dma0cycle();
			cycle = CYCLES.SPRITE4DMA2;
			break;
		case SPRITE4DMA2:
			(sprites[4]).dma2cycle();
			(sprites[5]).PTR();
			cycle = CYCLES.SPRITE5DMA0_1;
			break;
		case SPRITE5DMA0_1:
			(sprites[5]).dma0cycle();
			cycle = CYCLES.SPRITE5DMA2;
			break;
		case SPRITE5DMA2:
			(sprites[5]).dma2cycle();
			(sprites[6]).PTR();
			cycle = CYCLES.SPRITE6DMA0_1;
			break;
		case SPRITE6DMA0_1:
			(sprites[6]).dma0cycle();
			cycle = CYCLES.SPRITE6DMA2;
			break;
		case SPRITE6DMA2:
			(sprites[6]).dma2cycle();
			(sprites[7]).PTR();
			cycle = CYCLES.SPRITE7DMA0_1;
			break;
		case SPRITE7DMA0_1:
			(sprites[7]).dma0cycle();
			// PAL and old NTSC go straight to refresh; new NTSC inserts SPRITE7DMA2 and
			// REFRESH1_NTSC first.
			refreshDRAMOn = !ntscnew;
			cycle = refreshDRAMOn ? CYCLES.REFRESH1 : CYCLES.SPRITE7DMA2;
			break;
		case SPRITE7DMA2:
			(sprites[7]).dma2cycle();
			idle();
			cycle = CYCLES.REFRESH1_NTSC;
			refreshDRAMOn = true;
			break;
		case REFRESH1_NTSC:
			aec_rdy_t.refreshDRAM();
			mode.pixel8();
			cycle = CYCLES.REFRESH2;
			break;
		case FETCHGCEND_NTSC:
			fetchG_C_start();
			plot.gfx0_7();
			plot.updateGFXpipe();
			start_cpu();
			cycle = CYCLES.IDLE1_NTSC;
			break;
		case IDLE1_NTSC:
			idle();
			plot.CSELend0();
			pipe1 = pipe0;
			pipe0 &= 0xff00;
			mobcheckDMA();
			cycle = CYCLES.IDLE2_NTSC;
			break;
		case IDLE2_NTSC:
			idle();
			plot.gfx0_7();
			pipe1 = pipe0;
			if(CSEL)
				borderon();
			mobcheckDMA_2();
			cycle = CYCLES.VCVCBASE_NTSC;
			break;
		case VCVCBASE_NTSC:
			idle();
			VC_BASE_VC();
			cycle = CYCLES.CHECKSPRITEDISPLAY_NTSC;
			break;
		case CHECKSPRITEDISPLAY_NTSC:
			check_spr_display_NTSC();
			cycle = CYCLES.SPRITE0DMA0_1;
			break;
		case SPRITE0DMA0_1:
			(sprites[0]).dma0cycle();
			cycle = CYCLES.SPRITE0DMA2;
			break;
		case VBLANK:
			// The interrupted state runs first. The first VBLANK step sets raster 0 and queues
			// itself again, and the second calls resetRaster and clears VBLANKON.
			cycle = v_blank_cycle;
			executeCycle();
			if(ACKNOWLEDGE_VBLANK)
			{
				resetRaster();
				VBLANKON = false;
				ACKNOWLEDGE_VBLANK = false;
			}
			else
			{
				ACKNOWLEDGE_VBLANK = true;
				raster = 0;
				v_blank_cycle = cycle;
				cycle = CYCLES.VBLANK;
			}
		}
	}
	
	private void resetRaster()
	{
		// Arms the light pen once per frame; if the pen input is currently false, it is latched
		// straight away.
		lp_can_trigger = true;
		if(!lightPen)
			trigger_lp();
		raster = 0;
		VCBASE = 0;
		checkRasterMatches();
		ref = 0x3fff;
	}
	
	private void check_spr_display_PAL()
	{
		// Adds enabled sprites whose Y matches the low byte of raster, limited to sprites with DMA
		// on.
		sprdisplay = sprdisplay | spr_en.value & ypos[raster & 0xff];
		sprdisplay &= DMA;
		mode.pixel(2);
		sprites[0].haltbitON();
		mode.pixel(1);
		// Eight pixels are drawn in total: 2, one inside haltbitON, 1 and 4, before sprite 0's
		// first data fetch.
		start_sprite_shift = sprdisplay & xpos[0x160] & 0xfe; // sprites at x 352..359, except sprite 0
		mode.pixel(4);
		if((spriteready |= sprdisplay) != 0)
			spriteon();
		sprites[0].DMA0_1();
	}
	
	private void check_spr_display_NTSC()
	{
		sprdisplay = sprdisplay | spr_en.value & ypos[raster & 0xff];
		sprdisplay &= DMA;
		(sprites[0]).PTR();
		mode.pixel(4);
		start_sprite_shift = sprdisplay & xpos[0x160] & 0xfe; // sprites at x 352..359, except sprite 0
		(sprites[0]).PTR();
		mode.pixel(4);
		if((spriteready |= sprdisplay) != 0)
			spriteon();
		aec_signal.shift_BA();
	}
	
	private void mobcheckDMA()
	{
		// Sprites that are enabled, match this line's Y and have no DMA yet start DMA.
		if((triggerSprDMA = spr_en.value & ypos[raster & 0xff] & ~DMA) != 0)
			dma_on();
		// The BA pattern for the whole line is looked up from the set of sprites with DMA; the CPU
		// stops if any of the low four bits is set.
		BA_signal = DecodeVICII.ba_signal[DMA];
		if((BA_signal & 0xf) != 0)
			stop_cpu();
		else
			start_cpu();
	}
	
	private void mobcheckDMA_2()
	{
		if((triggerSprDMA = spr_en.value & ypos[raster & 0xff] & ~DMA) != 0)
		{
			dma_on();
			// Bit 2 of the looked-up pattern is left out at this later check.
			BA_signal |= DecodeVICII.ba_signal[DMA] & ~4;
			if((BA_signal & 0xf) != 0)
				stop_cpu();
		}
		// Y-expanded sprites with DMA toggle their flipflop bit each line, so they reload MCBASE
		// every other line.
		flipflop ^= DMA & sprY_exp.value;
	}
	
	private void dma_on()
	{
		flipflop |= triggerSprDMA;
		DMA |= triggerSprDMA;
		spriteon();
	}
	
	private void fetchG_C_start()
	{
		int AB;
		if(displaystate)
		{
			aec_signal.get_c();
			// The fetch address is CharBase ORed with either VC*8 in bitmap modes or the screen
			// byte*8 in text modes, then masked. For example, text with CB 0x1000, RC 2 and byte
			// 0x41 gives 0x120a, and with mask 0x39ff gives 0x100a.
			AB = (CharBase | (bitmap ? VC : vbuf[VMLI]) << 3) & mask;
			// When bitmap mode was just cleared this cycle and the text address falls in
			// 0x1000..0x1fff while the computed one does not, bits 8..13 come from the text
			// address.
			if(bm_hi_lo)
			{
				final int to = (memptr.value & 0xe) << 10 | vbuf[VMLI] << 3;
				if((AB & 0x3000) != 0x1000 && (to & 0x3000) == 0x1000)
					AB = (AB & 0xff | to & 0x3f00) & mask;
			}
			// VC wraps within ten bits, 0..0x3ff.
			VC++;
			VC &= 0x3ff;
		}
		else
			AB = mask;
		bus.getGFXBytePhi1(AB);
	}
	
	private void idle()
	{
		bus.getGFXBytePhi1(0x3fff);
	}
	
	void getColor()
	{
		cbuf[VMLI] = colorram[VC];
	}
	
	private void VC_BASE_VC()
	{
		plot.CSELend1();
		// After the eighth row (RC == 7) VCBASE advances to VC; display stops unless a badline
		// restarts RC. On other rows RC counts up while displaying.
		if(RC == 7)
		{
			VCBASE = VC;
			if(badline)
			{
				RC = 0;
				CharBase = CB;
			}
			else
				displaystate = false;
		}
		else
			if(displaystate)
				CharBase = CB | ++RC;
		aec_signal.shift_BA();
	}
	
	void incrementRaster()
	{
		switch(++raster)
		{
		case 0x30:
			DENSet = DEN;
			break;
		case 0x33:
			if(DEN && RSEL)
				borderflipflop = gfxON;
			break;
		case 0x37:
			if(DEN && !RSEL)
				borderflipflop = gfxON;
			break;
		case 0xf7:
			if(!RSEL)
				borderflipflop = gfxOFF;
			break;
		case 0xf8:
			DENSet = badline = false;
			break;
		case 0xfb:
			if(RSEL)
				borderflipflop = gfxOFF;
			break;
		// Lines past the last one are stepped back and a VBLANK state is inserted. New NTSC keeps
		// 0..262 (263 lines), old NTSC 0..261 (262 lines), and PAL 0..311 (312 lines).
		case 0x107:
			if(ntscnew && !VBLANKON) // NTSC
			{
				raster--;
				v_blank_cycle = cycle;
				cycle = CYCLES.VBLANK;
				VBLANKON = true;
			}
			break;
		case 0x106:
			if(ntsc && !ntscnew && !VBLANKON) // old NTSC
			{
				raster--;
				v_blank_cycle = cycle;
				cycle = CYCLES.VBLANK;
				VBLANKON = true;
			}
			break;
		case 0x138:
			if(!VBLANKON) // PAL
			{
				raster--;
				v_blank_cycle = cycle;
				cycle = CYCLES.VBLANK;
				VBLANKON = true;
			}
		}
		checkRasterMatches();
		displaystate |= DENSet && (badline = (raster & 7) == YSCROLL);
		refreshScreen();
	}
	
	void updateRaster()
	{
		cycleID = 1;
		incrementRaster();
		// Clearing gbuf drops any graphics bits left over from the previous line before the
		// horizontal sync pulse.
		gbuf = 0;
		videoSignal.hSync.enable(true, pos);
		videoSignal.hSync.enable(false, pos);
	}
	
	void refreshScreen()
	{
		// The frame is painted once per frame, when the raster reaches the end of vertical sync.
		if(raster == end_of_v_sync)
			paintScreen(false);
	}
	
	protected void trigger_lp()
	{
		if(lp_can_trigger)
		{
			// Only one latch per frame: $13 takes the LPX value for this cycle shifted right with
			// bit 0 set, and $14 takes the raster low byte.
			triggerIRQ(8);
			lp_can_trigger = false;
			(registers[0x13]).value = (LPX[cycleID] >> 1) | 1;
			(registers[0x14]).value = raster & 0xff;
		}
	}
	
	public void lightPen(boolean state)
	{
		// Only a change of state counts, and the latch fires when the input goes false.
		if(state ^ lightPen)
		{
			lightPen = state;
			if(!state)
				trigger_lp();
		}
	}
	
	private final Sprite[] sprites = new Sprite[8];
	boolean grey_dot;
	
	public void setByte(int address, int data)
	{
		// The address is masked to six bits, so the 64 registers repeat across the range; the last
		// byte written or read is kept in viciibus.
		registers[address & 0x3f].setByte(data);
		viciibus = data;
	}
	
	public int getByte(int address)
	{
		return viciibus = registers[address & 0x3f].getByte();
	}
	
	public int peek(int address)
	{
		return registers[address & 0x3f].peek();
	}
	
	private void setmode(int m)
	{
		// Nothing changes unless the low three mode bits change, so the pen array and colours are
		// only rebuilt on a real mode change.
		if((m & 7) != (displaymode & 7))
		{
			gfxmode = gfxmodes[displaymode = m];
			gfxmode.setColors();
			pen = gfxmode.colors;
			// Entering a mode with bits 0 and 1 both set turns the multicolour shifter on.
			mcshifter |= (m & 3) == 3;
		}
	}
	
	private void updateCharBase()
	{
		// Text modes use bits 1..3 of register 0x18 (steps of 0x800) and bitmap modes only bit 3
		// (0 or 0x2000). For example, 0x15 gives 0x1000 for text and 0 for bitmap.
		CB = (memptr.value & (bitmap ? 8 : 0xe)) << 10;
		CharBase = CB | RC;
	}
	
	@Override
	public void reset()
	{
		for(VICIIRegister r : registers)
		{
			// Each register gets a zero write, eight pixel update steps to finish any staged
			// change, and its end-of-cycle work.
			r.setByte(0);
			for(int i = 0; i < 8; i++)
				r.update();
			r.endOfCycle();
		}
		resetRaster();
		cycle = ntscnew ? CYCLES.SPRITE3DMA2 : CYCLES.SPRITE3DMA0_1;
		cycleID = 1;
		pos = 0;
	}
	
	private void spriteon()
	{
		// These helpers set or clear one drawmode bit and switch mode to match; borderon also puts
		// displaymode into the border range 8..15.
		mode = modes[drawmode |= 1];
	}
	
	private void borderon()
	{
		gfxmode = gfxmodes[displaymode = displaymode | 8];
		pen = gfxmode.colors;
		mode = modes[drawmode = drawmode | 2];
	}
	
	private void borderoff()
	{
		gfxmode = gfxmodes[displaymode = displaymode & ~8];
		gfxmode.setColors();
		pen = gfxmode.colors;
		mode = modes[drawmode = drawmode & ~2];
	}
	
	private static class GFXmode
	{
		final Simple_Color[] colors;
		
		GFXmode(Simple_Color[] c)
		{
			colors = c;
		}
		
		void setColors()
		{}
	}
	
	private class Color extends VICIIRegister
	{
		final Simple_Color color = new Simple_Color();
		
		Color(String name)
		{}
		
		@Override
		public void setByte(int data)
		{
			// Only the low four bits select a colour, and the upper four read back as 1.
			value = data | 0xf0;
			update_reg();
			register = this;
			// With grey_dot set, colour 0xf is shown until the first pixel step of the update
			// applies the new value.
			if(grey_dot)
				color.value = 0xf;
		}
		
		@Override
		public void update()
		{
			end_update();
			color.value = value & 0xf;
		}
	}
	
	/**
	 * The default mode draws graphics and sprites with the border open, running the sprite
	 * shifters each pixel.
	 */
	class Display_mode
	{
		void pixel8()
		{
			pixel(8);
		}
		
		void drawGFX7()
		{
			// Draws XSCROLL pixels from the old cell, loads the next cell from pipe1, then draws
			// 7-XSCROLL; with the caller's final pixel that makes 8. For example, XSCROLL 3 gives
			// 3 old pixels, 4 new and 1 more.
			getprocessGFX(XSCROLL);
			cellIndex = pipe1 >> 8;
			gfxmode.setColors();
			gbuf = gfxbits[pipe1 & 0xff];
			getprocessGFX(7 - XSCROLL);
		}
		
		void getprocessGFX(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				process();
				// Without a sprite pixel the pen comes from the low two bits of gbuf; otherwise
				// drawgfx resolves priority.
				pixels[pos++] = spritecol == 0 ? pen[gbuf & 3].value : drawgfx();
				gbuf >>= 2;
			}
		}
		
		void pixel(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				process();
				pixels[pos++] = spritecol == 0 ? pen[0].value :
					processGFX[spritecol].sprites[0].getColor();
			}
		}
		
		private int drawgfx()
		{
			// A pen with bit 1 set is foreground; it records a sprite-background collision and
			// hides the sprite when the lowest-numbered sprite there has its priority bit set.
			if((gbuf & 2) == 2)
			{
				spr_bgd.value |= spritecol;
				if(processGFX[spritecol].sprites[0].SPBGPR)
					return pen[gbuf & 3].value;
			}
			return processGFX[spritecol].sprites[0].getColor();
		}
	}
	
	private class GFX_Display_mode extends Display_mode
	{
		@Override
		public void pixel8()
		{
			// Without sprites, eight pixels of pen 0 are written in one expression.
			pixels[pos++] = (pixels[pos++] = (pixels[pos++] = (pixels[pos++] =
				(pixels[pos++] = (pixels[pos++] = (pixels[pos++] = (pixels[pos++] =
					pen[0].value)))))));
		}
		
		@Override
		public void getprocessGFX(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				pixels[pos++] = pen[gbuf & 3].value;
				gbuf >>= 2;
			}
		}
		
		@Override
		public void pixel(int p)
		{
			final int e = pos + p;
			while(pos < e)
				pixels[pos++] = pen[0].value;
		}
	}
	
	private class Sprite_Display_mode_BorderON extends Display_mode
	{
		@Override
		public void pixel8()
		{
			// Under the border the sprites still shift so their positions and collisions stay in
			// step, but only the border colour is drawn.
			process();
			process();
			process();
			process();
			process();
			process();
			process();
			process();
			pixels[pos++] = (pixels[pos++] = (pixels[pos++] = (pixels[pos++] =
				(pixels[pos++] = (pixels[pos++] = (pixels[pos++] = (pixels[pos++] =
					border.color.value)))))));
		}
		
		@Override
		public void getprocessGFX(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				process();
				// Foreground graphics under the border still register sprite-background
				// collisions.
				if((gbuf & 2) == 2)
					spr_bgd.value |= spritecol;
				pixels[pos++] = border.color.value;
				gbuf >>= 2;
			}
		}
		
		@Override
		public void pixel(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				process();
				pixels[pos++] = border.color.value;
			}
		}
	}
	
	private class Display_mode_update extends Display_mode
	{
		@Override
		public void getprocessGFX(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				// Draws one pixel at a time with the underlying mode and then advances the pending
				// register, so the change lands on an exact pixel; mcbit keeps the low pen bits
				// for register 0x16.
				mcbit = gbuf & 3;
				modes[drawmode & 3].getprocessGFX(1);
				register.update();
			}
		}
		
		@Override
		public void pixel(int p)
		{
			final int e = pos + p;
			while(pos < e)
			{
				modes[drawmode & 3].pixel(1);
				register.update();
			}
		}
	}
	
	private void process()
	{
		// Sprites whose X equals the current x start shifting before this pixel.
		for(Sprite s : processGFX[start_sprite_shift].sprites)
			s.processBitsStart();
		// Only sprites whose expansion shifter bit is set advance a bit on this pixel.
		if(spr_x_expand.shifter > 0)
		{
			for(Sprite s : processGFX[spr_x_expand.shifter & 0xff].sprites)
				s.processbits();
			// SSCollision maps the mask of sprites drawing this pixel to the bits that go into the
			// sprite-sprite collision register.
			spr_spr.value |= SSCollision[spritecol];
			spr_mc.shift(spr_x_expand.shifter & 0xff);
		}
		// x advances once per pixel drawn through process.
		spr_x_expand.shift(Xshift);
		x++;
	}
	
	private class Sprite_Register extends VICIIRegister
	{
		private int valueNow, shifter;
		
		private Sprite_Register()
		{
			updatePos = 6;
		}
		
		@Override
		public void setByte(int data)
		{
			value = data;
			update_reg();
			register = this;
		}
		
		@Override
		void updateReg()
		{
			// For sprites currently shifting whose bit changed, the shifter bit takes the previous
			// register bit, and the new value is adopted.
			int changed_bits = (value ^ valueNow) & Xshift;
			shifter = shifter & ~changed_bits | changed_bits & valueNow;
			valueNow = value;
			end_update();
		}
		
		void shift(int mask)
		{
			// For a bit set in the mask: if valueNow is set the shifter bit flips each call
			// (1,0,1,0), so an expanded sprite advances every other pixel; if clear, the bit
			// settles at 1 and stays there.
			shifter ^= (valueNow | ~shifter) & mask;
		}
	}
	
	/**
	 * Used while the border is closed for the line; each step just draws through the current mode,
	 * and CSELend0 closes the side border after seven pixels.
	 */
	private class Pixels
	{
		void enable()
		{}
		
		void gfx0_7()
		{
			mode.pixel8();
		}
		
		void CSELstart()
		{
			mode.pixel8();
		}
		
		void CSELend0()
		{
			mode.pixel(7);
			if(!CSEL)
				borderon();
			mode.pixel(1);
		}
		
		void CSELend1()
		{
			mode.pixel8();
		}
		
		void updateGFXpipe()
		{
			if(displaystate)
				VMLI++;
		}
	}
	
	/**
	 * Used while the border is open for the line, so the CSEL steps open or close the side border
	 * in the middle of their eight pixels.
	 */
	private class GFX extends Pixels
	{
		@Override
		public void enable()
		{
			if(CSEL)
				borderoff();
		}
		
		@Override
		public void CSELstart()
		{
			mode.drawGFX7();
			if(!CSEL)
				borderoff();
			mode.getprocessGFX(1);
		}
		
		@Override
		public void gfx0_7()
		{
			mode.drawGFX7();
			mode.getprocessGFX(1);
		}
		
		@Override
		public void CSELend0()
		{
			mode.drawGFX7();
			if(!CSEL)
				borderon();
			mode.getprocessGFX(1);
		}
		
		@Override
		public void CSELend1()
		{
			// Draws the last eight graphics pixels of the line and then returns plot to gfxOFF.
			mode.getprocessGFX(8);
			plot = gfxOFF;
		}
		
		@Override
		public void updateGFXpipe()
		{
			pipe1 = pipe0;
			// The byte just fetched goes into the low byte of pipe0, with the cell index above it
			// while displaying.
			pipe0 = memory.DATA;
			if(displaystate)
			{
				pipe0 |= VMLI << 8;
				VMLI++;
			}
		}
	}
	
	class AEC_signal
	{
		final int id;
		
		AEC_signal(int id)
		{
			this.id = id;
		}
		
		void refreshDRAM()
		{
			// Reads the refresh address, then steps only its low byte down. For example, 0x3f00
			// becomes 0x3eff, and ORing 0x3f00 gives 0x3fff.
			bus.getGFXBytePhi1(ref);
			ref = --ref | 0x3f00;
		}
		
		void get_c()
		{}
		
		void getPhi2Data(int address)
		{}
		
		void shift_BA()
		{
			// After the shift, any remaining low BA bit keeps the CPU stopped.
			if(((BA_signal >>= 1) & 0xf) != 0)
				stop_cpu();
		}
	}
	
	class AEC_signal_RDY_false extends AEC_signal
	{
		AEC_signal_RDY_false(int id)
		{
			super(id);
		}
		
		@Override
		public void refreshDRAM()
		{
			super.refreshDRAM();
			shift_BA();
		}
		
		@Override
		public void get_c()
		{
			get_c_fli();
			shift_BA();
		}
		
		@Override
		void shift_BA()
		{
			// When bit 0 comes up after the shift, cpu.AEC is cleared and aec_false takes over,
			// and with it the real colour and screen reads.
			if(((BA_signal >>= 1) & 1) == 1)
				aec_signal = (cpu.AEC = false) == false ? aec_false : null;
		}
	}
	
	void get_c_fli()
	{
		// While the CPU still owns the bus, the colour nibble comes from memory.DATA and the
		// screen byte from whatever viciibus holds.
		memory.getDATA();
		cbuf[VMLI] = memory.DATA & 0xf;
		vbuf[VMLI] = viciibus;
	}
	
	protected class AEC_signal_false extends AEC_signal_RDY_false
	{
		AEC_signal_false()
		{
			super(2);
		}
		
		@Override
		public void get_c()
		{
			// With the bus taken, the colour comes from colour RAM at VC and the screen byte from
			// VM|VC in phi2.
			getColor();
			vbuf[VMLI] = viciibus = bus.getGFXBytePhi2(VM | VC);
		}
		
		@Override
		public void getPhi2Data(int address)
		{
			viciibus = bus.getGFXBytePhi2(address);
		}
		
		@Override
		public void shift_BA()
		{
			// The CPU restarts only when exactly bit 0 remains after the shift.
			if(((BA_signal >>= 1) & 0xf) == 1)
				start_cpu();
		}
	}
	
	void stop_cpu()
	{
		cpu.stop();
		aec_signal = aec_rdy_f;
	}
	
	void start_cpu()
	{
		cpu.start();
		cpu.AEC = true;
		aec_signal = aec_rdy_t;
	}
	
	void updateIRQ()
	{
		// With an enabled source flagged, bit 7 is set and clearState is called for this chip's
		// IRQ number; otherwise bit 7 clears and setState is called.
		if((IER & IFR) != 0)
		{
			IFR |= 0x80;
			cpu.IRQ.clearState(IRQnumber);
		}
		else
		{
			IFR &= 0x7f;
			cpu.IRQ.setState(IRQnumber);
		}
	}
	
	private void triggerIRQ(int mask)
	{
		IFR |= mask;
		updateIRQ();
	}
	
	protected void checkRasterMatches()
	{
		// Edge-triggered: the interrupt fires once when raster first equals the compare value and
		// is armed again only after they differ.
		if(raster == rasterlatch)
		{
			if(rastercantrigger)
			{
				rastercantrigger = false;
				triggerIRQ(1);
			}
		}
		else
			rastercantrigger = true;
	}
	
	class Sprite
	{
		final Simple_Color[] colors = new Simple_Color[4];
		final int
			number,
			spriteMask,
			spriteBitClear,
			spriteOFF;
		private int
			xCord,
			yCord;
		boolean SPBGPR;
		int PTR;
		private int
			bitmask = 0x80000000,
			bit,
			data,
			MC,
			MCBASE;

		Sprite(int n)
		{
			number = n;
			spriteMask = 1 << n;
			spriteBitClear = ~spriteMask & 0xff;
			// An X group that is never entered in xpos. For example, sprite 0 skips 0x168..0x16f
			// and sprite 1 skips 0x178..0x17f.
			spriteOFF = 0x168 + (n << 4);
			final Color sprite_color = new Color("SPRITE_" + n + "_COLOR");
			registers[0x27 + n] = sprite_color;
			colors[1] = MM0.color;
			colors[2] = sprite_color.color;
			colors[3] = MM1.color;
				// Each sprite adds its own X register at n*2 and Y register at n*2+1 to the table;
				// both apply at end of cycle.
				registers[n << 1] = new VICIIRegister()
				{
					@Override
					public void setByte(int data)
					{
						value = data;
						eocRequired();
					}
					
					@Override
					public void endOfCycle()
					{
						setX(xCord & 0x100 | value);
					}
				};
				registers[n << 1 | 1] = new VICIIRegister()
				{
					@Override
					public void setByte(int data)
					{
						value = data;
						eocRequired();
					}
					
					@Override
					public void endOfCycle()
					{
						// The Y change moves the sprite's bit from the old ypos slot to the new
						// one.
						ypos[yCord] &= spriteBitClear;
						ypos[yCord = value] |= spriteMask;
					}
				};
		}

		int getColor()
		{
			// The top one or two data bits pick a pen. A single-colour set bit gives 0x80000000
			// >>> 30 = 2, the sprite colour; multicolour pairs give 1..3.
			return colors[bit >>> 30].value;
		}

		void setXhi()
		{
			setX((spr_x_hi.value & spriteMask) == spriteMask ? xCord | 0x100 : xCord & 0xff);
		}

		private void setX(int data)
		{
			// The sprite's bit is removed from its old xpos group before the new X is entered.
			xpos[xCord & 0x1f8] &= spriteBitClear;
			xCord = data;
			if((data & 0x1f8) != spriteOFF)
				xpos[xCord & 0x1f8] |= spriteMask;
		}

		void setMultiColor()
		{
			bitmask = (spr_mc.value & spriteMask) == spriteMask ? 0xc0000000 : 0x80000000;
		}

		void set_priority()
		{
			SPBGPR = (spr_pri.value & spriteMask) == spriteMask;
		}

		void MCBASE_MC()
		{
			// MC reaching 63 ends the sprite's DMA.
			if(MC == 63)
			{
				MC = 0;
				DMA &= spriteBitClear;
			}
			MCBASE = MC;
		}

		private void processbits()
		{
			// Data is shifted before testing, so the byte placed at bit 30 reaches bit 31 first;
			// multicolour sprites resample only when their spr_mc shifter bit is set.
			data <<= 1;
			if((spr_mc.shifter & spriteMask) == spriteMask)
			{
				// A blank pixel with all data shifted out stops the sprite; a blank pixel with
				// data left only removes it from spritecol.
				if((bit = data & bitmask) == 0)
					if(data == 0)
					{
						spriteshiftoff();
						xshiftOFF();
					}
					else
						spritecol &= spriteBitClear;
				else
					spritecol |= spriteMask;
			}
		}

		private void processBitsStart()
		{
			// Starting here clears the pending start bit and turns on all of the sprite's
			// shifters.
			if(xCord == x)
			{
				start_sprite_shift &= spriteBitClear;
				spr_mc.shifter |= spriteMask;
				spr_x_expand.shifter |= spriteMask;
				Xshift |= spriteMask;
			}
		}

		private void spriteshiftoff()
		{
			Xshift &= spriteBitClear;
			spr_mc.shifter &= spriteBitClear;
			spr_x_expand.shifter &= spriteBitClear;
			start_sprite_shift &= spriteBitClear;
		}

		void haltbitON()
		{
			// For a Y-expanded sprite only the top two data bits are kept; shifting stops and MC
			// returns to MCBASE.
			if((sprY_exp.value & spriteMask) == spriteMask)
				data &= 0xc0000000;
			mode.pixel(1);
			spriteshiftoff();
			MC = MCBASE;
		}

		void xshiftOFF()
		{
			// When the last ready sprite stops, drawmode drops its sprite bit, and the drawing
			// mode changes with it.
			if((spriteready &= spriteBitClear) == 0)
				mode = modes[drawmode &= ~1];
			spritecol &= spriteBitClear;
		}

		void PTR()
		{
			// The pointer byte is read at the screen base plus 0x3f8 plus the sprite number, and
			// multiplied by 64.
			bus.getGFXBytePhi1(spritePTRbase | number);
			PTR = memory.DATA << 6;
		}

		void DMA0_1()
		{
			// With DMA, two bytes are read at PTR|MC, in phi2 and then phi1, and MC wraps at 64;
			// otherwise an idle read at 0x3fff.
			if((DMA & spriteMask) == spriteMask)
			{
				aec_signal.getPhi2Data(PTR | MC);
				MC = 0x3f & ++MC;
				bus.getGFXBytePhi1(PTR | MC);
				MC = 0x3f & ++MC;
			}
			else
				bus.getGFXBytePhi1(0x3fff);
			// The first two bytes go to bits 23..30 and 15..22; dma2cycle adds the third at bits
			// 7..14.
			data = viciibus << 23 | (memory.DATA << 15);
			aec_signal.shift_BA();
		}

		void dma0cycle()
		{
			mode.pixel(2);
			haltbitON();
			mode.pixel(5);
			DMA0_1();
		}

		void dma2cycle()
		{
			mode.pixel(2);
			xshiftOFF();
			mode.pixel(5);
			// A sprite displayed on this line becomes ready, and starts at once if x already
			// equals its X.
			if((sprdisplay & spriteMask) == spriteMask)
			{
				spriteready |= spriteMask;
				spriteon();
				if(x == xCord)
					start_sprite_shift |= spriteMask;
			}
			if((DMA & spriteMask) == spriteMask)
			{
				aec_signal.getPhi2Data(PTR | MC);
				MC = 0x3f & ++MC;
			}
			data |= viciibus << 7;
			aec_signal.shift_BA();
			mode.pixel(1);
		}
	}

	private class ProcessSprites
	{
		private final Sprite[] sprites;

		ProcessSprites(Sprite[] sprites)
		{
			this.sprites = sprites;
		}
	}

	/**
	 * Reading the register keeps its value and clears it three pixels after the end of the cycle,
	 * then re-arms its interrupt; peek reads without clearing.
	 */
	private class SpriteCollision extends ReadOnlyRegister
	{
		boolean can_trigger;

		private SpriteCollision()
		{
			updatePos = 3;
		}

		@Override
		public int getByte()
		{
			eocRequired();
			return value;
		}

		@Override
		public int peek()
		{
			return value;
		}

		@Override
		public void endOfCycle()
		{
			update_reg();
			register = this;
		}

		@Override
		protected void updateReg()
		{
			value = 0;
			can_trigger = true;
		}
	}

	private class ReadOnlyRegister extends VICIIRegister
	{
		private ReadOnlyRegister()
		{}

		@Override
		public void setByte(int data)
		{}
	}

	protected class VICIIRegister
	{
		int value, pixelPos, updatePos;

		void updateReg()
		{}

		int getByte()
		{
			return value;
		}

		int peek()
		{
			return getByte();
		}

		public void setByte(int data)
		{
			value = data;
		}

		public void endOfCycle()
		{}

		void update()
		{
			// Counts pixel steps from update_reg and runs updateReg once when the count reaches
			// updatePos.
			if(pixelPos++ == updatePos)
				updateReg();
		}

		void eocRequired()
		{
			// Only the first deferral saves the running state, so several writes in one cycle
			// still resume the right state.
			if(cycle != CYCLES.UPDATE)
			{
				currentCycle = cycle;
				cycle = CYCLES.UPDATE;
			}
			register = this;
		}

		void update_reg()
		{
			// Sets the update bit so drawing goes pixel by pixel, and restarts the pixel count.
			mode = modes[drawmode |= 4];
			pixelPos = 0;
		}

		void end_update()
		{
			mode = modes[drawmode &= ~4];
		}
	}
	
	public int getCycle()
	{
		return cycleID;
	}
	
	public void requestMode(MODEL requestedModel)
	{
		// A repeated request for the current model does nothing.
		if(requestedModel != this.requestedModel)
		{
			this.requestedModel = requestedModel;
			switchModel();
		}
	}
	
	public void slowMode()
	{
	}
	
	public boolean is_valid_cycle()
	{
		return true;
	}
	
	@Override
	protected void createState()
	{
		// The raw register values come first, then the counters, buffers and sprite state, in the
		// same order restoreState reads them.
		for(int i = 0; i < 0x40; i++)
		{
			ssw(0, registers[i].value);
		}
		ssw(0, 0);
		ssw(0, cycleID);
		ssw(1, raster);
		ssw(0, IFR);
		for(int l = 1; l <= 40; l++)
			ssw(0, vbuf[l]);
		for(int l = 1; l <= 40; l++)
			ssw(0, cbuf[l]);
		ssw(1, pipe0);
		ssw(1, pipe1);
		ssw(0, DENSet ? 1 : 0);
		ssw(0, spr_spr.value);
		ssw(0, spr_bgd.value);
		ssw(1, VCBASE);
		ssw(1, VC);
		ssw(0, RC);
		ssw(0, VMLI);
		ssw(0, badline ? 1 : 0);
		ssw(0, displaystate ? 1 : 0);
		ssw(1, registers[0x13].value);
		ssw(1, registers[0x14].value);
		ssw(0, DMA);
		ssw(0, aec_signal.id);
		ssw(colorram);
		for(int s = 0; s < 8; s++)
		{
			ssw(3, sprites[s].data);
			ssw(0, sprites[s].MC);
			ssw(0, sprites[s].MCBASE);
			ssw(0, sprites[s].PTR);
		}
	}

	@Override
	public void restoreState(byte[] state)
	{
		int savedCycleID;
		ss_pos = pos = 0;
		snapshot = state;
		// Each register is replayed as a write followed by a full clock cycle, then its raw value
		// is put back.
		for(int i = 0; i < 0x40;i++)
		{
			int value = ssr(0);
			registers[i].setByte(value);
			clockCycle();
			registers[i].value = value;
		}
		ssr(0);
		savedCycleID = ssr(0);
		// The chip is clocked until cycleID matches the saved position before counters are
		// restored.
		while(cycleID != savedCycleID)
			clockCycle();
		raster = ssr(1);
		IFR = ssr(0);
		for(int l = 1; l <= 40; l++)
			vbuf[l] = ssr(0);
		for(int l = 1; l <= 40; l++)
			cbuf[l] = ssr(0);
		pipe0 = ssr(1);
		pipe1 = ssr(1);
		DENSet = ssr(0) == 1;
		spr_spr.value = ssr(0);
		spr_bgd.value = ssr(0);
		VCBASE = ssr(1);
		VC = ssr(1);
		RC = ssr(0);
		VMLI = ssr(0);
		// A VMLI beyond what the saved cycle could reach is reset to 1. For example, cycle 20
		// allows up to 6, so 9 becomes 1.
		if(savedCycleID > 14 && VMLI > savedCycleID - 14)
			VMLI = 1;
		badline = ssr(0) == 1;
		displaystate = ssr(0) == 1;
		(registers[0x13]).value = ssr(1);
		(registers[0x14]).value = ssr(1);
		DMA = ssr(0);
		int aec = ssr(0);
		// The AEC state is only switched when the saved id differs from the current one.
		if(aec != aec_signal.id)
			switchAEC(aec);
		ssr(colorram);
		for(int s = 0; s < 8; s++)
		{
			sprites[s].data = ssr(3);
			sprites[s].MC = ssr(0);
			sprites[s].MCBASE = ssr(0);
			sprites[s].PTR = ssr(0);
		}
	}
	
	protected void switchAEC(int id)
	{
		switch(id)
		{
		case 0:
			aec_signal = aec_rdy_t;
			break;
		case 1:
			aec_signal = aec_rdy_f;
			break;
		case 2:
			aec_signal = aec_false;
		}
	}
	
	@Override
	public boolean include()
	{
		return true;
	}
	
	public String vicDump()
	{
		final StringBuilder o = new StringBuilder();
		int i = 0;
		// Dumps registers 0x00..0x2f as three rows of sixteen hex bytes.
		while(i < 0x30)
		{
			int c = 0;
			while(c < 0x10)
			{
				o.append(Decode6502.hex(2, registers[i++].value)).append(" ");
				c++;
			}
			o.append("\n");
		}
		return o.toString();
	}
	
	public String vicDump(boolean brief)
	{
		final StringBuilder s = new StringBuilder();
		for(int i = 0; i < 0x40; i += 16)
		{
			for(int j = i; j< i + 16; j++)
				s.append(Decode6502.hex(2, (registers[j]).value)).append(' ');
			s.append('\n');
		}
		if(brief)
			return s.toString();
		s.append('\n');
		final String[] modes = new String[]
		{
			"Standard Text", "Multicolor Text", "Bitmap", "Multicolor Bitmap",
			"ECM"
		};
		s.append("Raster cycle/line: " + cycleID + '/' + raster + " IRQ:  " + rasterlatch).append('\n');
		s.append("Mode: ");
		final int mode = displaymode & 7;
		// Mode numbers 5..7 print as Illegal plus the name for their low two bits. For example, 6
		// prints Illegal Bitmap.
		if(mode < 5)
			s.append(modes[mode]);
		else
			s.append("Illegal ").append(modes[mode & 3]);
		s.append(" (ECM/BMM/MCM=").append(mode >> 2).append(' ').append((mode & 2) >> 1).append(' ').append(mode & 1).append(')');
		s.append('\n');
		s.append("Colors: Border: ").append(Decode6502.hex(1, registers[0x20].value & 0xf)).append(" BG: ").append(Decode6502.hex(1, registers[0x21].value & 0xf));
		s.append('\n');
		s.append("Scroll X/Y: ").append(XSCROLL).append('/').append(YSCROLL).append(", RC ").append(RC);
		s.append('\n');
		s.append("VC $").append(Decode6502.hex(3, VC)).append(" VCBASE $").append(Decode6502.hex(3, VCBASE)).append(" VMLI ").append(VMLI - 1).append(" Phi1 $").append(Decode6502.hex(2, viciibus));
		s.append('\n');
		s.append("Video $").append(Decode6502.hex(4, VM)).append(" Charset $").append(Decode6502.hex(4, CB));
		s.append('\n');
		s.append('\n');
		s.append("Sprites: S.0 S.1 S.2 S.3 S.4 S.5 S.6 S.7");
		s.append('\n');
		s.append("Enabled:");
		for(int i = 0; i < 8; i++)
			s.append((sprites[i].spriteMask & spr_en.value) == sprites[i].spriteMask ? " yes" : "  no");
		s.append('\n');
		s.append("Pointer:");
		for(int i = 0; i < 8; i++)
			s.append(" $").append(Decode6502.hex(2, sprites[i].PTR >> 6));
		s.append('\n');
		s.append("MC:     ");
		for(int i = 0; i < 8; i++)
			s.append(" $").append(Decode6502.hex(2, sprites[i].MC));
		s.append('\n');
		s.append("MCBASE: ");
		for(int i = 0; i < 8; i++)
			s.append(" $").append(Decode6502.hex(2, sprites[i].MCBASE));
		s.append('\n');
		s.append("XPOS:   ");
		for(int i = 0; i < 8; i++)
			s.append("$").append(Decode6502.hex(3, sprites[i].xCord));
		s.append('\n');
		s.append("YPOS:   ");
		for(int i = 0; i < 8; i++)
			s.append(PLA.pad(4, sprites[i].yCord));
		s.append('\n');
		s.append("Color:  ");
		for(int i = 0; i < 8; i++)
			s.append("   ").append(Decode6502.hex(1, sprites[i].colors[2].value & 0xf));
		s.append('\n');
		return s.toString();
	}
}
