package config;

/**
 * An imported font: its display name and the path of its .ttf file (empty or null for the entries
 * the reader panel adds itself).
 */
public class TypefaceItem {
    private final String name;
    private final String path;

    public TypefaceItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
