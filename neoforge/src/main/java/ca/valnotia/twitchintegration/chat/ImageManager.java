/*
 * Declares the operations the emote and badge managers share for mapping names to font characters;
 * END_INDEX, 65535, is the largest value a Java char can hold and caps the character codes.
 */
package ca.valnotia.twitchintegration.chat;

public abstract class ImageManager {
    final static int END_INDEX = 65535;

    protected abstract void loadMap();

    public abstract void updateMap(String name, String val);

    protected abstract void saveMap();

    public abstract String getChar(String name);

    protected abstract String formatName(String name);
}
