// Stand-in for Minecraft 1.21.1's KeyMapping: a key binding that is down while its key is held.
package net.minecraft.client;

public class KeyMapping {
    private final int key;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this.key = keyCode;
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean value) {
        isDown = value;
    }
}
