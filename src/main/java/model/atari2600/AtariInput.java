/*
 * Turns host key events into Atari 2600 inputs. Keypad or cursor keys and right Ctrl clear
 * direction and fire bits of the keyboard's joystick device. Function keys toggle or hold bits of
 * SWCHB, which Atari2600PLA returns on reads. With extra keys on, letters, digits and a few other
 * keys set bits in a four-row keyboard matrix. keyboardType picks joystick mode or keyboard mode
 * by rewiring the TIA inputs and the board's joystick fields.
 */
package model.atari2600;

import input.InputDevice;
import input.Keyboard;

import java.awt.event.KeyEvent;

import model.atari2600.cartridge.AtariCartridgeInfo;

public class AtariInput
	extends Keyboard
	{
	/**
	 * Read by Atari2600PLA.getDATA for RIOT I/O register 2. F2, F3 and F6 flip one bit per press,
	 * while F7 and F8 clear a bit only while held.
	 */
	public int SWCHB = 0x0B; //Console switches.
	private boolean F1, F9;
	public boolean swap;
	/**
	 * F11 alternates this between 0 and 1 and sets swap to true; this class never clears swap.
	 */
	public int mouse;
	final Atari2600PLA memory;

	public AtariInput(Atari2600PLA memory)
		{
		this.memory = memory;
		}

	@Override
	protected void get_key(final KeyEvent e, final boolean keydown)
		{
		// Keypad keys pressed without Num Lock arrive as cursor, Home, End or page codes and are
		// mapped back to digits first, so both Num Lock states drive the joystick.
		switch(e.getKeyLocation()==KeyEvent.KEY_LOCATION_NUMPAD ? numLockOff(e.getKeyCode()) : e.getKeyCode())
			{
			case KeyEvent.VK_CONTROL:
				// Only right Ctrl fires. Either Ctrl still updates CTRL and, in keyboard mode,
				// drives port 0 to all ones while held and all zeros on release.
				if(e.getKeyLocation()==KeyEvent.KEY_LOCATION_RIGHT) joystick(16, keydown); //right Ctrl: fire
				CTRL = keydown;
				if(extra_keys_on) memory.tia.ports[0].value = keydown ? 0b11111111 : 0b00000000;
				break;
			case KeyEvent.VK_ALT:
				// An Alt event while Alt is already down, including its release, resets the
				// keyboard before alt_on is updated.
				if(alt_on) reset_keyboard();
				alt_on = keydown;
				break;
			case KeyEvent.VK_NUMPAD1:
				// Keypad digits clear joystick bits while held: 8 clears 1, 2 clears 2, 4 clears 4
				// and 6 clears 8. Corner keys clear two bits at once, so 7 clears 1 and 4 (value
				// 5).
				joystick(6, keydown);
				break;
			case KeyEvent.VK_NUMPAD2:
				joystick(2, keydown);
				break;
			case KeyEvent.VK_NUMPAD3:
				joystick(10, keydown);
				break;
			case KeyEvent.VK_NUMPAD4:
				joystick(4, keydown);
				break;
			case KeyEvent.VK_NUMPAD6:
				joystick(8, keydown);
				break;
			case KeyEvent.VK_NUMPAD7:
				joystick(5, keydown);
				break;
			case KeyEvent.VK_NUMPAD8:
				joystick(1, keydown);
				break;
			case KeyEvent.VK_NUMPAD9:
				joystick(9, keydown);
				break;
			case KeyEvent.VK_F1:
				if(keydown) F1 = !F1;
				break;
			case KeyEvent.VK_F2:
				if(keydown) SWCHB^=0x08;
				break;
			case KeyEvent.VK_F3:
				if(keydown) SWCHB^=0x40;
				break;
			case KeyEvent.VK_F6:
				if(keydown) SWCHB^=0x80;
				break;
			case KeyEvent.VK_F7: //held down clears bit 1.
				// Unlike F2, F3 and F6, these bits follow the key and are restored on release.
				SWCHB = keydown ? SWCHB & 0xFD : SWCHB | 0x02;
				break;
			case KeyEvent.VK_F8: //held down clears bit 0.
				SWCHB = keydown ? SWCHB & 0xFE : SWCHB | 0x01;
				break;
			case KeyEvent.VK_F9:
				if(keydown) F9 = !F9;
				break;
			case KeyEvent.VK_F11:
				if(keydown)
					{
					swap = true;
					// + binds before &, so this is (mouse+1)&1: 0 becomes 1 and 1 becomes 0.
					mouse = mouse+1 & 0x1;
					}
				break;
			default:
				// Keys without a case here reach the matrix only in keyboard mode.
				if(extra_keys_on) compumate(e, keydown);
			}
		}

	/**
	 * The keypad without Num Lock sends cursor keys: each stands for its digit.
	 */
	private static int numLockOff(int code)
		{
		switch(code)
			{
			case KeyEvent.VK_KP_UP: case KeyEvent.VK_UP: return KeyEvent.VK_NUMPAD8;
			case KeyEvent.VK_KP_DOWN: case KeyEvent.VK_DOWN: return KeyEvent.VK_NUMPAD2;
			case KeyEvent.VK_KP_LEFT: case KeyEvent.VK_LEFT: return KeyEvent.VK_NUMPAD4;
			case KeyEvent.VK_KP_RIGHT: case KeyEvent.VK_RIGHT: return KeyEvent.VK_NUMPAD6;
			case KeyEvent.VK_HOME: return KeyEvent.VK_NUMPAD7;
			case KeyEvent.VK_PAGE_UP: return KeyEvent.VK_NUMPAD9;
			case KeyEvent.VK_END: return KeyEvent.VK_NUMPAD1;
			case KeyEvent.VK_PAGE_DOWN: return KeyEvent.VK_NUMPAD3;
			default: return code;
			}
		}

	public void keyboardType(AtariCartridgeInfo.TYPE type)
		{
		// In keyboard mode both TIA inputs get blank devices, so no key moves a joystick.
		// Otherwise input 4 gets this keyboard's joystick and input 5 a blank device. The board
		// fields are set too because connectToRIOT reads them.
		if(type == AtariCartridgeInfo.TYPE.COMPUMATE)
			{
			extra_keys_on = true;
			memory.tia.inpt4.device = memory.joystick0 = new InputDevice();
			memory.tia.inpt5.device = memory.joystick1 = new InputDevice();
			}
		else
			{
			extra_keys_on = false;
			memory.tia.inpt4.device = memory.joystick0 = joystick;
			memory.tia.inpt5.device = memory.joystick1 = new InputDevice();
			}
		}

	/**
	 * One int per matrix row and one bit per column, 0 to 9; a set bit means the key is down.
	 */
	public final int[] rows = new int[4]; //compumate keyboard

	private void compumate(KeyEvent event, boolean pressed)
		{
		int row, column;

		switch(event.getKeyCode())
			{
			case KeyEvent.VK_SPACE: //SPC
				row = 3;
				column = 5;
				break;
			case KeyEvent.VK_ENTER:
				row = 2;
				column = 5;
				break;
			case KeyEvent.VK_BACK_SPACE:
				row = 3;
				column = 5;
				memory.tia.ports[0].value = pressed ? 0b11111111 : 0b00000000;
				break;
			case KeyEvent.VK_0:
				row = 0;
				column = 5;
				break;
			case KeyEvent.VK_1:
				row = 0;
				column = 8;
				break;
			case KeyEvent.VK_2:
				row = 0;
				column = 3;
				break;
			case KeyEvent.VK_3:
				row = 0;
				column = 4;
				break;
			case KeyEvent.VK_4:
				row = 0;
				column = 9;
				break;
			case KeyEvent.VK_5:
				row = 0;
				column = 7;
				break;
			case KeyEvent.VK_6:
				row = 0;
				column = 1;
				break;
			case KeyEvent.VK_7:
				row = 0;
				column = 0;
				break;
			case KeyEvent.VK_8:
				row = 0;
				column = 2;
				break;
			case KeyEvent.VK_9:
				row = 0;
				column = 6;
				break;
			case KeyEvent.VK_Q:
				row = 1;
				column = 8;
				break;
			case KeyEvent.VK_W:
				row = 1;
				column = 3;
				break;
			case KeyEvent.VK_E:
				row = 1;
				column = 4;
				break;
			case KeyEvent.VK_R:
				row = 1;
				column = 9;
				break;
			case KeyEvent.VK_T:
				row = 1;
				column = 7;
				break;
			case KeyEvent.VK_Y:
				row = 1;
				column = 1;
				break;
			case KeyEvent.VK_U:
				row = 1;
				column = 0;
				break;
			case KeyEvent.VK_I:
				row = 1;
				column = 2;
				break;
			case KeyEvent.VK_O:
				row = 1;
				column = 6;
				break;
			case KeyEvent.VK_P:
				row = 1;
				column = 5;
				break;
			case KeyEvent.VK_A:
				row = 2;
				column = 8;
				break;
			case KeyEvent.VK_S:
				row = 2;
				column = 3;
				break;
			case KeyEvent.VK_D:
				row = 2;
				column = 4;
				break;
			case KeyEvent.VK_F:
				row = 2;
				column = 9;
				break;
			case KeyEvent.VK_G:
				row = 2;
				column = 7;
				break;
			case KeyEvent.VK_H:
				row = 2;
				column = 1;
				break;
			case KeyEvent.VK_J:
				row = 2;
				column = 0;
				break;
			case KeyEvent.VK_K:
				row = 2;
				column = 2;
				break;
			case KeyEvent.VK_L:
				row = 2;
				column = 6;
				break;
			case KeyEvent.VK_Z:
				row = 3;
				column = 8;
				break;
			case KeyEvent.VK_X:
				row = 3;
				column = 3;
				break;
			case KeyEvent.VK_C:
				row = 3;
				column = 4;
				break;
			case KeyEvent.VK_V:
				row = 3;
				column = 9;
				break;
			case KeyEvent.VK_B:
				row = 3;
				column = 7;
				break;
			case KeyEvent.VK_N:
				row = 3;
				column = 1;
				break;
			case KeyEvent.VK_M:
				row = 3;
				column = 0;
				break;
			case KeyEvent.VK_SHIFT:
				// Shift drives TIA port 3 and returns without touching the matrix.
				memory.tia.ports[3].value = pressed ? 0b11111111 : 0b00000000;
				return;
			case KeyEvent.VK_COMMA:
				row = 3;
				column = 2;
				break;
			case KeyEvent.VK_PERIOD:
				row = 3;
				column = 6;
				break;
			default:
				// Unmapped keys leave the matrix unchanged.
				return;
			}

		// Example: Q is row 1, column 8, so pressing it sets bit 0x100 of rows[1] and releasing
		// clears it. Keys held together keep their own bits.
		if(pressed)
			{
			rows[row] |= 1 << column;
			}
		else
			{
			rows[row] &= ~(1 << column);
			}
		}

	@Override
	protected void alt()
		{

		}

	private void joystick(int joy, boolean pressed)
		{
		int value = joystick.getValue();
		// Pressing clears the bits of joy and releasing sets them, so the device is active-low:
		// holding keypad 8 (joy 1) turns 0x1F into 0x1E.
		value = pressed ? value&~joy : value|joy;
		joystick.value = value;
		}

	public void reset()
		{
		// Only the matrix is cleared; SWCHB and the joystick keep their values.
		for(int i = 0; i < 4; i++) rows[i] = 0;
		}
	}
