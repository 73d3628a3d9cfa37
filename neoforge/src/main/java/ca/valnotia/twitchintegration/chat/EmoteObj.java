package ca.valnotia.twitchintegration.chat;

// Simple helper class to hold emote id and indices
public class EmoteObj {
    /**
     * Class to hold the emote id, start position in chat message, and end
     * position in the chat message.
     */
    public String id;
    /**
     * Stored as given; nothing enforces startPos <= endPos or a non-null id.
     */
    public int startPos;
    public int endPos;

    public EmoteObj(String id, int startPos, int endPos) {
        this.id = id;
        this.startPos = startPos;
        this.endPos = endPos;
    }
}
