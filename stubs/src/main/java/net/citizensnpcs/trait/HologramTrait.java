// Stand-in for Citizens' HologramTrait: the text lines shown above an NPC.
package net.citizensnpcs.trait;

import java.util.ArrayList;
import java.util.List;

public class HologramTrait {

    private final List<String> lines = new ArrayList<>();

    public void addLine(String line) {
        lines.add(line);
    }

    public void setLine(int index, String line) {
        lines.set(index, line);
    }

    public void clear() {
        lines.clear();
    }

    public List<String> getLines() {
        return new ArrayList<>(lines);
    }
}
