/*
 * Base for a set of mutually exclusive buttons whose subclass acts on the choice in execute;
 * selected holds the chosen index, -1 before any choice.
 */
package ui;

import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public abstract class GroupedButtons {
    public final AbstractButton[] items;
    public int selected = -1;

    protected GroupedButtons(String[] titles) {
        ButtonGroup group = new ButtonGroup();
        items = new AbstractButton[titles.length];
        for (int i = 0; i < titles.length; i++) {
            int index = i;
            AbstractButton item = items[i] = button(titles[i]);
            group.add(item);
            item.addItemListener(e -> {
                // execute runs only when the index changes, so reselecting the current button does
                // nothing.
                if (e.getStateChange() == ItemEvent.SELECTED && selected != index) {
                    selected = index;
                    execute();
                }
            });
        }
        // Runs from the constructor, before a subclass's own fields are set; selecting the first
        // button moves selected from -1 to 0 and so calls execute once.
        initialise();
    }

    public void enable_buttons(boolean set) {
        for (AbstractButton button : items) {
            if (button.isEnabled() ^ set) button.setEnabled(set);
        }
    }

    protected void initialise() {
        items[0].setSelected(true);
    }


    public void setButton(int number) {
        items[number].setSelected(true);
    }

    protected AbstractButton button(String title) {
        return new JRadioButton(title);
    }

    public abstract void execute();

    public void populate(JComponent component) {
        for (AbstractButton ab : items) {
            component.add(ab);
        }
    }
}
