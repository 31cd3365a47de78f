/*
 * Stand-in for the platform's entry grid: the column controls it shows.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private final List<Control> items = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public List<Control> getItems() {
        return items;
    }
}
