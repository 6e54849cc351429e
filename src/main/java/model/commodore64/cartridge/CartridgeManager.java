/*
 * Keeps a Swing panel and a per-slot ownership table in step for the cartridge port's I/O banks,
 * and passes pending changes to the emulated PLA. Each cartridge type has a cached lock object
 * whose checkboxes or radio buttons claim bits of requestedOwner. Claiming a slot held by another
 * type switches that other type off first. After each claim, updateUI redraws the affected bank
 * panels and raises updateRequired. A later apply call then ejects, inserts, connects or releases
 * the port's cartridges to match, loads a pending CRT image and sends any queued button command.
 */
package model.commodore64.cartridge;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import model.commodore64.C64PLA;

/**
 *
 * Handles Emulator updates UI/Cartridge instances of Cartridge Types using action
 * listeners.
 * 
 */
public class CartridgeManager {   
    /**
     * Set by updateCRT(CartridgeImage) and cleared by apply, so an image is turned into a
     * cartridge once; while it is true, apply rebuilds the DExx cartridge even when its owner has
     * not changed.
     */
    private boolean loadCRT = false;
    /**
     * Image that the next apply loads while loadCRT is set.
     */
    public CartridgeImage image;
    /**
     * Raised by UI changes and button actions, and lowered at the end of apply.
     */
    public boolean updateRequired = false;
    /**
     * Pending command code for the DExx cartridge, set by the buttons from
     * getBankOwnerCartridgeActionButton; apply sends a non-zero value once and then zeroes it.
     */
    public int crtAction;
    /**
     * Column titles for the type table; entries 2 to 4 also name the bank panels, so updateUI maps
     * slot i to headerString[i+2], e.g. slot 1 to DExx.
     */
    private static final String[] headerString = {"","Enable", "D7xx", "DExx", "DFxx"};

    /**
     * Row order of the type table built by getTab; type 10 is absent because it shares type 1's
     * row.
     */
    private static final int[] c64CRTTypes = {1, 4, 2, 9, 6, 3, 8, 5, 11, 7};
    
    /**
     * Guards requestedOwner, ownerUI, crtAction, updateRequired and the image to load, which apply
     * reads under the same lock.
     */
    private final Object lock = new Object();
    /**
     * Owner that each bank panel currently shows, indexed like requestedOwner; updateUI compares
     * the two so that it redraws only the banks that changed.
     */
    private final int[] ownerUI = new int[4];
    /**
     * Cartridge type wanted in each slot, 0 for none; slots 0 to 2 are D7xx, DExx and DFxx, and
     * slot 3 has no panel but is claimed and released with the others.
     */
    private final int[] requestedOwner = new int[4];
    /**
     * One lock object per type, filled lazily by getLocks.
     */
    private final Map<Integer,CartridgeLocks> cartridgeTypes = new TreeMap<>();
    /**
     * Cache of built Swing components keyed by name or a prefixed id, so each panel or button is
     * created once and the same instance is reused.
     */
    protected final Map<String,JComponent> component = new HashMap<>();

    /**
     * Returns the cached lock for a type, creating it on first use. Required types claim every
     * slot in their mask together; selectable types claim one chosen slot. For example, type 3
     * gets mask 6 and takes DExx and DFxx at once, while types 2, 7 and 8 get mask 7 and offer one
     * radio button for each of the three banks. A type not listed gets mask 0 and a selectable
     * lock with no buttons.
     */
    private CartridgeLocks getLocks(int type){
        if(cartridgeTypes.containsKey(type)) return cartridgeTypes.get(type);
        // Bit n of slots claims requestedOwner[n] (bit 0 = D7xx, bit 1 = DExx, bit 2 = DFxx)
        int slots = 0;
        boolean required = false;
        switch(type){
            case 1:
            case 9:
            case 10:
                required = true;
                // 14 sets bits 1 to 3: DExx, DFxx and slot 3.
                slots = 14;
                break;
            case 2:
            case 7:
            case 8:
                // 7 sets bits 0 to 2, so these types can be placed on any one of D7xx, DExx or
                // DFxx.
                slots = 7;
                break;
            case 3:
                // 6 is DExx and DFxx.
                slots = 6;
                required = true;
                break;
            case 4:
                // 2 is DExx only.
                slots = 2;
                required = true;
                break;
            case 5:
                // 4 is DFxx only.
                slots = 4;
                required = true;
                break;
            case 6:
            case 11:
                required = true;
                // 10 is DExx and slot 3.
                slots = 10;
                break;
        }
        
        CartridgeLocks cartridgeLock;
        
        // Type 10 reuses type 1's mask, buttons and checkbox through the copying constructor, so
        // both types drive the same row; getLocks(1) creates that lock first if needed.
        if(type == 10)
            cartridgeLock = new CartrigeLockRequired(type, getLocks(1));        
        else cartridgeLock = required?
                new CartrigeLockRequired(type,slots):
                new CartridgeLockSelectable(type,slots);
        
        cartridgeTypes.put(type,cartridgeLock);
        return cartridgeLock;
    }

    /**
     * Per-type ownership state: the slot mask, the row's enable checkbox and one slot button per
     * bank in the mask. Subclasses decide how enable claims or frees slots. Claims go through
     * requestOwnerShip, which also redraws, while release only clears slots.
     */
    private abstract class CartridgeLocks{
        /**
         * Bit of the slot chosen by a selectable lock, 0 when none; releasing 0 frees nothing.
         */
        int selected;
        final AbstractButton[] buttons;
        final JCheckBox enable;
        final int available;
        final int type;
        public CartridgeLocks(int type, int available){            
            this.available = available;
            this.type = type;
            // For type 11 only the local copy gains the DFxx bit, so a DFxx button is made while
            // the stored mask stays 10.
            if(type == 11) {
                available = available | 4;
            }
            // One button per bank bit among the low three; e.g. mask 7 gives three buttons and
            // mask 14 gives bitCount(6) = 2.
            buttons = new AbstractButton[Integer.bitCount(available & 7)];
            enable = new JCheckBox();
            // Unchecking calls updateUI itself because the release path does not redraw, while
            // checking redraws inside requestOwnerShip.
            enable.addActionListener(e->{
                boolean set = enable.isSelected();
                enable(set); 
                if(!set) updateUI();
            });
        }     

        /**
         * Used for type 10: the same buttons and checkbox objects are shared, so changes made
         * through either type show in one row.
         */
        public CartridgeLocks(int type, CartridgeLocks lock) {
            available = lock.available;
            this.type = type;
            this.buttons = lock.buttons;
            this.enable = lock.enable;
        }
        
        abstract void enable(boolean set);
        
        /**
         * Walks the four slot bits from low to high. Any other type already holding a requested
         * slot is switched off entirely, which frees all of its slots, before this type takes the
         * slot. Example: when type 3 (mask 6) is enabled while type 2 holds DExx, type 2 is
         * disabled, then 3 is written to slots 1 and 2.
         */
        void requestOwnerShip(int mask){
            for(int i=0; i < 4; i++){
                if((mask & 1) != 0) {
                    if(requestedOwner[i] != 0 &&  requestedOwner[i] != type){                        
                        getLocks(requestedOwner[i]).enable(false);
                    }

                    if(i == 2){ // Requested DFxx?
                        if(type == 11) requestedOwner[i] = 0; // Type 11 never takes DFxx
                        else{
                            if(requestedOwner[1] == 11 && type != 5) { // Type 11 holding DExx conflicts, disable it
                                getLocks(11).enable(false);
                                requestedOwner[1] = requestedOwner[3] = 0;                            
                            }                        
                            requestedOwner[i] = type;
                        }
                    }
                    else{
                        requestedOwner[i] = type;
                    }
                }
                mask = mask >> 1;
            }
            // Redraws once, after all four slots are written.
            updateUI();
        }

        /**
         * Zeroes the masked slots without checking who holds them and without redrawing; callers
         * redraw when needed.
         */
        void release(int mask){
            for(int i=0; i < 4; i++){
                if((mask & 1) != 0) requestedOwner[i] = 0;
                mask = mask >> 1;
            }
        }
    }

    /**
     * Lock for types with fixed slots: the buttons are disabled checkboxes that only show
     * ownership, and the row checkbox claims or frees the whole mask.
     */
    private class CartrigeLockRequired extends CartridgeLocks {
        public CartrigeLockRequired(int type,int available){
            super(type,available);
            for(int i=0; i < buttons.length; i++){
                buttons[i] = new JCheckBox();
                buttons[i].setEnabled(false);
            }
            // Type 1's checkbox stays hidden until updateCRT shows it after an image load.
            if(type == 1) enable.setVisible(false);
        }

        public CartrigeLockRequired(int type, CartridgeLocks lock) {
            super(type, lock);
        }

        @Override
        void enable(boolean set) {
            if(set) {                
                // Type 11 also asks for DFxx, which switches off DFxx's holder and leaves that
                // slot empty, unless type 5 holds DFxx; in that case only mask 10 is requested and
                // type 5 keeps it.
                if(type == 11 && requestedOwner[2] != 5) {
                    requestOwnerShip(available | 4);
                }
                else requestOwnerShip(available);
            }
            else {
                release(available);
                // Types 1 and 10 share this checkbox, so it is hidden again once either of them is
                // freed.
                if(type == 1 ||
                        type == 10) {
                    enable.setVisible(false);
                }
            }
            for(AbstractButton b: buttons) b.setSelected(set);
            enable.setSelected(set);
        }
    }

    /**
     * Lock for types that take exactly one bank, chosen by radio button; the row checkbox is
     * visible only while a bank is chosen, and unchecking it turns the type off.
     */
    private class CartridgeLockSelectable extends CartridgeLocks{
        private final ButtonGroup group = new ButtonGroup();

        public CartridgeLockSelectable(int type, int available){
            super(type,available);
            enable.setVisible(false);
            int p = 0;
            int test = 1;
            // Creates one radio button per set bit, in bit order; p indexes the compact buttons
            // array and pos keeps the bank bit for the listener. Example: mask 7 gives buttons for
            // banks 0, 1 and 2.
            for(int i=0; i < 4; i++) {
                if((test & available) != 0){
                    AbstractButton button =  buttons[p++] = new JRadioButton();
                    int pos = i;
                    button.addItemListener(e->{
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // The previous slot is freed before the new bit is stored, so moving
                            // from DExx to DFxx leaves DExx empty instead of holding both.
                            release(selected);
                            selected = 1 << pos;
                            enable(true);
                        }
                    });
                    group.add(button);
                }
                test = test << 1;                
            }
        }

        @Override
        void enable(boolean set) {
            enable.setSelected(set);
            if(set) requestOwnerShip(selected);
            else{
                release(selected);
                selected = 0;
                // Clearing the group fires only a deselect event, which the listener ignores, so
                // no slot is claimed again.
                group.clearSelection();
            }
            enable.setVisible(set);
        }
    }

    /**
     * Builds the type table: a header row, then for each type in c64CRTTypes a label, its enable
     * checkbox and one column per bank D7xx, DExx and DFxx, holding either that type's next button
     * or a blank label.
     */
    private JPanel getTab(){
        JPanel cartridgeTypePanel = new JPanel(new BorderLayout());
        JPanel cartridgeTypeContainer = new JPanel();
        cartridgeTypeContainer.setLayout(new javax.swing.BoxLayout(cartridgeTypeContainer, BoxLayout.PAGE_AXIS));
        cartridgeTypePanel.add(cartridgeTypeContainer,BorderLayout.NORTH);
        
        JPanel header = new JPanel(new GridLayout(1,5));
        for(String h: headerString) header.add(new JLabel(h));
        cartridgeTypeContainer.add(header);

        for(int type: c64CRTTypes){            
            CartridgeLocks lock = getLocks(type);
            JPanel panel = new JPanel(new GridLayout(1, 5));
            panel.add(new JLabel(C64CartridgeConstants.getCRTType(type)));
            panel.add(lock.enable);
            int available = lock.available;
            // Matches the constructor, which made a DFxx button for type 11.
            if(type==11) available |= 4;
            int p = 0;
            
            // Buttons are taken in bit order, the order in which the lock created them; e.g. mask
            // 6 gives a blank column, then buttons 0 and 1.
            for(int i=0; i < 3; i++) {
                if((available & 1) != 0) panel.add(lock.buttons[p++]);
                else panel.add(new JLabel(""));
                available = available >> 1;
            }
            cartridgeTypeContainer.add(panel);
        }
        return cartridgeTypePanel;
    }
    
    /**
     * Returns the cached status panel for a type, filled on first use with getDefaultMessage;
     * types with no message start empty.
     */
    CartridgeInfo getCartInfo(int type) {
        String id = "cartinfo_" + type;
        if (component.containsKey(id)) return (CartridgeInfo) component.get(id);
        CartridgeInfo cartridgeInfo = new CartridgeInfo(new String[0]);
        cartridgeInfo.updateStatus(getDefaultMessage(type));
        component.put(id,cartridgeInfo);
        return cartridgeInfo;
    }
    
    /**
     * Default status lines for the types that have one; other types, including 1, 10 and 11, get
     * an empty array.
     */
    public String[]getDefaultMessage(int type){
       switch(type){
            case 5:
                return new String[]{"REU"};
            case 2:
                return new String[]{"DIGIMAX"};
            case 4:
                return new String[]{"CP/M"};
            case 6:
                return new String[]{"Expert Cartridge","Under Construction"};
            case 9:
                return new String[]{"EasyFlash"};
            case 8:
                return new String[]{"PIA"};
            case 7:
                return new String[]{"SwiftLink","Under Construction"};
            case 3:
                return new String[]{"GeoRAM"};
            default:
                return new String[0];
        }
    }

    /**
     * Builds and caches named panels. cartridgeinfoN is type N's status panel, wrapped with
     * control buttons for types 6, 9, 10 and 11; dexxdfxx and cartRow2 form the bottom row. Any
     * other name yields an empty panel, which is how plain bank placeholders such as d7xx are
     * made, and that panel is cached as well.
     */
    JComponent getComponent(String name){
        if(this.component.containsKey(name)) return this.component.get(name);
        JComponent newComponent;
        switch(name){
            case "cartridgeinfo1" -> newComponent = getCartInfo(1);
            case "cartridgeinfo2" -> newComponent = getCartInfo(2);
            case "cartridgeinfo3" -> newComponent = getCartInfo(3);
            case "cartridgeinfo4" -> newComponent = getCartInfo(4);
            case "cartridgeinfo5" -> newComponent = getCartInfo(5);

            case "cartridgeinfo6" -> {
                JPanel expertPanel = new JPanel(new BorderLayout());
                expertPanel.add(getCartInfo(6), BorderLayout.CENTER);

                AbstractButton prg = getBankOwnerCartridgeActionButton("expertprg");
                AbstractButton off = getBankOwnerCartridgeActionButton("expertoff");
                AbstractButton on = getBankOwnerCartridgeActionButton("experton");
                ButtonGroup buttonGroup = new ButtonGroup();
                buttonGroup.add(prg);
                buttonGroup.add(off);
                buttonGroup.add(on);
                JToolBar controls = new JToolBar();
                controls.setFloatable(false);
                controls.add(getBankOwnerCartridgeActionButton("expertreset"));
                controls.add(prg);
                controls.add(off);
                controls.add(on);                
                controls.add(getBankOwnerCartridgeActionButton("expertesm"));
                // OFF starts selected; setSelected fires no action event, so no command is queued.
                off.setSelected(true);
                expertPanel.add(controls, BorderLayout.SOUTH);
                newComponent = expertPanel; 
            }
            
            case "cartridgeinfo8" -> newComponent = getCartInfo(8);
            case "cartridgeinfo7" -> newComponent = getCartInfo(7);
            case "cartridgeinfo9" -> {
                JPanel efPanel = new JPanel(new BorderLayout());
                efPanel.add(getCartInfo(9), BorderLayout.CENTER);
                JToolBar efToolBar = new JToolBar();
                efToolBar.setFloatable(false);
                efToolBar.add(getBankOwnerCartridgeActionButton("efboot"));
                efPanel.add(efToolBar,BorderLayout.SOUTH);
                newComponent = efPanel;
            }
            case "cartridgeinfo10" -> {
                JPanel panel = new JPanel(new BorderLayout());
                // Type 10 shows type 1's status panel, which is where image loads of these CRT
                // types write their status.
                panel.add(getCartInfo(1), BorderLayout.CENTER);
                JPanel freezeControls = new JPanel();
                panel.add(freezeControls, BorderLayout.SOUTH);
                freezeControls.add(getBankOwnerCartridgeActionButton("freeze"));
                newComponent = panel;
            }
            case "cartridgeinfo11" -> {
                JPanel rrPanel = new JPanel(new BorderLayout());
                rrPanel.add(getCartInfo(11), BorderLayout.CENTER);
                JPanel rrFreezeControls = new JPanel();
                rrPanel.add(rrFreezeControls, BorderLayout.SOUTH);
                rrFreezeControls.add(getBankOwnerCartridgeActionButton("freezeRR"));
                newComponent = rrPanel;
            }
            case "dexxdfxx" -> {
                newComponent = new JPanel();
                newComponent.setLayout(new GridLayout(1, 2));
                newComponent.add(getIOBank("DExx"));
                newComponent.add(getIOBank("DFxx"));
            }
            case "cartRow2" -> {
                newComponent = new JPanel(new BorderLayout());
                // cartRow2 starts out holding the two bank panels; setCRTIO and releaseCRTIO swap
                // its content.
                newComponent.add(getComponent("dexxdfxx"), BorderLayout.CENTER);
            }
            default -> {
                newComponent = new JPanel();
            }
        }
        this.component.put(name,newComponent);
        return newComponent;
    }
        
    /**
     * Returns a bank's titled panel, cached under an iopanel+ id. Its first content is
     * getComponent of the lower-cased name, e.g. DExx gives dexx, an empty panel; updateUI later
     * replaces it with the owner's status panel.
     */
    public JPanel getIOBank(String name ){
        String id = "iopanel+" + name;        
        if(component.containsKey(id)) return (JPanel)component.get(id);
        JPanel ioBank = borderedPanel(name);
        name=  name.toLowerCase();
        ioBank.add(getComponent(name), BorderLayout.CENTER);
        component.put(id, ioBank);
        return ioBank;
    }

    /**
     * Creates a titled panel for a bank; the name cartIO instead gets a longer title and type 1's
     * status panel in a border layout.
     */
    private JPanel borderedPanel(String name){
        JPanel borderedPanel = new JPanel();
        if(name.equals("cartIO")) {
            name = "DExx-DFxx IO locked to cartridge";
            borderedPanel.setLayout(new BorderLayout());
            borderedPanel.add(getComponent("cartridgeinfo1"),BorderLayout.CENTER);            
        }
        else borderedPanel.setLayout(new BoxLayout(borderedPanel,BoxLayout.PAGE_AXIS));
        borderedPanel.setBorder(BorderFactory.createTitledBorder(name));
        return borderedPanel;
    }

    /**
     * Redraws each of the three bank panels whose shown owner differs from the requested one, then
     * raises updateRequired. When one type holds both DExx and DFxx, its status moves into
     * cartRow2 in place of the two bank panels, and the DFxx panel stays empty. Example: with type
     * 3 enabled on mask 6, at i=1 the two owners match, so setCRTIO(3) runs; at i=2 the DFxx panel
     * is cleared and nothing is added.
     */
    private void updateUI(){        
        synchronized (lock){
            for(int i=0; i < 3; i++){
                if(ownerUI[i] != requestedOwner[i]){
                    // The old DExx owner also held DFxx, so cartRow2 is showing that owner; the
                    // split bank panels are put back first.
                    if(i==1 && (ownerUI[1]!=0) && (ownerUI[1] == ownerUI[2])){
                        releaseCRTIO();
                    }
                    JComponent jComponent = getIOBank(headerString[i+2]);
                    jComponent.removeAll();
                    if(requestedOwner[i] != 0){
                        if(i==1 && (requestedOwner[1] == requestedOwner[2]))
                            setCRTIO(requestedOwner[1]);
                        else if( i != 2 || (requestedOwner[1] != requestedOwner[2]))                        
                            jComponent.add(getComponent("cartridgeinfo" + requestedOwner[i]));
                    }
                    jComponent.revalidate();
                    jComponent.repaint();
                    ownerUI[i] = requestedOwner[i];
                }
            }
            updateRequired = true;
        }

    }

    /**
     * Switches off every type that holds a slot. The loop reads the array while it is being
     * changed, so a type already freed through an earlier slot is seen as 0 and is not disabled
     * twice. updateUI is called because the release path does not redraw.
     */
    public void clearALL(){
        for(int lock: requestedOwner) {
            if(lock != 0) getLocks(lock).enable(false);
        }
        updateUI();
    }
    
    /**
     * Enables a type and then shows its row checkbox, which starts hidden for types 1 and 10.
     */
    public void updateCRT(int type){
        CartridgeLocks lock = getLocks(type);
        lock.enable(true);
        lock.enable.setVisible(true);
    }

    /**
     * Replaces the bottom row with one type's status panel while that type holds DExx and DFxx
     * together.
     */
    void setCRTIO(int type) {
        JComponent row2Container = getComponent("cartRow2");
        row2Container.removeAll();
        row2Container.add(getComponent("cartridgeinfo" + type),BorderLayout.CENTER);
        row2Container.revalidate();
        row2Container.repaint();
    }
    
    /**
     * Restores the two bank panels in the bottom row.
     */
    void releaseCRTIO() {
        JComponent row2Container = getComponent("cartRow2");
        row2Container.removeAll();
        row2Container.add(getComponent("dexxdfxx"),BorderLayout.CENTER);
        row2Container.revalidate();
        row2Container.repaint();
    }
    
    /**
     * Returns the cached control button for a name. Each press stores the button's command code in
     * crtAction and raises updateRequired under the lock; apply then passes the code to the DExx
     * cartridge. Freeze and reset both send 2. An unknown name gives a button with code 0, which
     * apply does not send.
     */
    public AbstractButton getBankOwnerCartridgeActionButton(String name){
        String id = "ab_" + name;
        if(component.containsKey(id))
            return (AbstractButton)component.get(id);
        AbstractButton button;
        int action;
        switch(name){
            case "freeze","freezeRR" -> {
                button = new JButton("Freeze");
                action = 2;
            }
            case "expertprg" -> {
                button = new JRadioButton("PRG");
                action = 3;
            }
            case "expertoff" -> {
                button = new JRadioButton("OFF");
                action = 4;
            }
            case "experton" -> {
                button = new JRadioButton("ON");
                action = 5;
            }
            case "expertreset" -> {
                button = new JButton("RESET");
                action = 2;
            }
            case "expertesm" -> {
                button = new JButton("ESM");
                action = 6;
            }
            case "efboot" -> {
                JToggleButton bootButton = new JToggleButton("BOOT");
                bootButton.setSelected(false);
                // The boot toggle sends 3 when switched on and 2 when switched off.
                bootButton.addActionListener(e -> {
                    synchronized (lock) {
                        crtAction = bootButton.isSelected()
                                ? 3
                                : 2;
                        updateRequired = true;
                    }
                });
                // Returned early because its own listener is attached; the shared listener below
                // would always send one fixed code.
                component.put(id, bootButton);
                return bootButton;
            }
            default -> {
                button = new JButton(name);
                action = 0;
            }
        }
        
        button.addActionListener(e->{
            synchronized(lock){
                crtAction = action;
                updateRequired = true;
            }
        });

        component.put(id,button);
        return button;
    }

    /**
     * Makes the cartridge port match requestedOwner, bank by bank. For each changed bank, the old
     * cartridge is ejected and the new type inserted; the slot is then released if empty or
     * connected otherwise. DExx is also rebuilt when a CRT image is pending. Afterwards the port's
     * owner table is updated, any pending command goes to the DExx cartridge, and updateRequired
     * is cleared.
     */
    public void apply(C64PLA pla) {
        synchronized(lock){
            // D7xx Bank
            if(requestedOwner[0] != pla.cartridgePort.owner[0]){    
                // Eject
                if(pla.cartridgePort.owner[0] != 0) pla.cartridgePort.c64Cartridge[0].eject();
                // Insert/Release
                pla.cartridgePort.insert(requestedOwner[0],0);
                if(requestedOwner[0] == 0) pla.cartridgePort.release(0);
                else pla.cartridgePort.c64Cartridge[0].connect();
            }
            
            // DExx Bank
            if(requestedOwner[1] != pla.cartridgePort.owner[1] || loadCRT){
                // Eject
                if(pla.cartridgePort.owner[1] != 0 ) {
                    pla.cartridgePort.c64Cartridge[1].eject();
                }

                // Load CRT. Otherwise its a simple Enable
                if(loadCRT) {
                    // Cleared before building, so the image is used once.
                    loadCRT = false;
                    pla.cartridgePort.createCartridge(image);
                }
                else pla.cartridgePort.insert(requestedOwner[1],1);
                
                if(requestedOwner[1] == 0) pla.cartridgePort.release(1);
                else pla.cartridgePort.c64Cartridge[1].connect();
            }
            // DFxx Bank
            if(requestedOwner[2] != pla.cartridgePort.owner[2]){
                // Eject. 
                if(pla.cartridgePort.owner[2] != 0 && pla.cartridgePort.owner[2] != pla.cartridgePort.owner[1]) {
                    pla.cartridgePort.c64Cartridge[2].eject();
                }
                
                // Share the DExx cartridge or insert a new DFxx Cartridge
                if(requestedOwner[2] == requestedOwner[1] && requestedOwner[2] != 0){  
                    // A type holding both banks uses the same cartridge object in both port slots
                    // instead of a second instance.
                    pla.cartridgePort.c64Cartridge[2] = pla.cartridgePort.c64Cartridge[1];
                }
                else{
                    pla.cartridgePort.insert(requestedOwner[2],2);
                    if(requestedOwner[2] == 0) pla.cartridgePort.release(2);
                    else pla.cartridgePort.c64Cartridge[2].connect();
                }                
            }
            // Owners are recorded only after all three banks are handled, because each bank test
            // above reads the old owners.
            pla.cartridgePort.owner[0] = requestedOwner[0];
            pla.cartridgePort.owner[1] = requestedOwner[1];
            pla.cartridgePort.owner[2] = requestedOwner[2];

            // Commands go only to the DExx slot's cartridge and are sent once.
            if(crtAction != 0)  {
                pla.cartridgePort.c64Cartridge[1].command(crtAction);
                crtAction = 0;
            }
            updateRequired = false;
        } 
    }
    
    /**
     * Stores an image to load, writes its version, type and name into a status panel, and enables
     * the manager type that the image's CRT type maps to. Types below 10 get an extra space, e.g.
     * type 7 gives "  7 - " and then its name. CRT types 1, 2, 3, 13, 20, 40 and 47 go to type 10,
     * which shares type 1's row and adds a freeze button; 6, 32 and 36 go to types 6, 9 and 11;
     * all others go to type 1. The nested calls re-enter this reentrant lock.
     */
    public void updateCRT(CartridgeImage image){
        // Under the lock, so apply sees the new image only together with its new owner.
        synchronized (lock) {
            this.image = image;
            updateRequired = true;
            loadCRT = true;
            String[] status = {
                    " " + image.getVersion(),
                    ((image.type < 10) ? "  " + image.type :  " " + image.type) + " - " + C64CartridgeConstants.getCRTName(image.type),
                    " " + image.name
            };
            switch (image.type) {
                case 1,
                        2,
                        3,
                        13,
                        20,
                        40,
                        47 -> {
                    getCartInfo(1).updateStatus(status);
                    updateCRT(10);
                }
                case 6 -> {
                    getCartInfo(image.type).updateStatus(status);
                    updateCRT(image.type);
                }
                case 32 -> {
                    getCartInfo(9).updateStatus(status);
                    updateCRT(9);
                    AbstractButton act = getBankOwnerCartridgeActionButton("efboot");
                    act.setSelected(true);
                    // setSelected fires no action event, so the boot command that the toggle would
                    // send is queued here directly.
                    crtAction = 3;
                }
                case 36 -> {
                    getCartInfo(11).updateStatus(status);
                    updateCRT(11);
                }
                default -> {
                    getCartInfo(1).updateStatus(status);
                    updateCRT(1);
                }
            }
        }
    }

    /**
     * Assembles the whole panel: the type table on top, then a three-row grid with D4xx and D5xx,
     * D6xx and D7xx, and cartRow2 for DExx and DFxx.
     */
    public JPanel getUIPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getTab(),BorderLayout.NORTH);
        JPanel cartIO = new JPanel(new GridLayout(3,1));
        JPanel row0 = new JPanel(new GridLayout(1,2));
        JPanel row1 = new JPanel(new GridLayout(1,2));
        row0.add(getIOBank("D4xx"));
        row0.add(getIOBank("D5xx"));
        row1.add(getIOBank("D6xx"));
        row1.add(getIOBank("D7xx"));
        cartIO.add(row0);
        cartIO.add(row1);
        cartIO.add(getComponent("cartRow2"));
        panel.add(cartIO,BorderLayout.CENTER);
        return panel;
    }
}
