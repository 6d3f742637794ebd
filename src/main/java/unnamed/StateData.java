/*
 * Holds one state definition read from "/state/<id>.bin": two unused strings, several flag bytes,
 * a value array and a frame count. loadFrames() reads the animation slots from "/state/<id>.a".
 * clear() drops the values and frames and removes the state from GameResources.stateDataCache
 * under its id string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StateData {
    public short stateId;
    public byte flagB;
    public byte effectType;
    public byte sizeY;
    public byte valueMode;
    public int[] data;
    public AnimSlot[] frames;
    private int frameTotal;

    public StateData(short stateId, boolean loadNow) {
        this.stateId = stateId;
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/state/").append(this.stateId).append(".bin").toString()));

        try {
            GameUtil.readUtf8String(stream);
            GameUtil.readUtf8String(stream);
            this.flagB = stream.readByte();
            stream.readByte();
            this.effectType = stream.readByte();
            this.sizeY = stream.readByte();
            this.valueMode = stream.readByte();
            // The value array is sized by GameResources.typeZeroSlots.length, so the file must
            // hold exactly that many values in the order readValues expects.
            int length = GameResources.typeZeroSlots.length;
            this.data = new int[length];
            GameResources.readValues(stream, this.data, length, 0);
            stream.readByte();
            this.frameTotal = stream.readByte();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (loadNow && this.frameTotal > 0) {
            this.loadFrames();
        }

    }

    public final void loadFrames() {
        // Replaces any earlier slots, releasing them first. A state with a frame count of 0 keeps
        // frames null.
        if (this.frameTotal > 0) {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/state/").append(this.stateId).append(".a").toString()));

            try {
                this.releaseFrames();
                this.frames = GameResources.readActionSlots(stream, true);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The state is unusable after this call, since data is null and it is no longer in the cache.
     */
    public final void clear() {
        this.data = null;
        this.releaseFrames();
        GameResources.stateDataCache.remove((new StringBuffer()).append(this.stateId).toString());
    }

    public final void releaseFrames() {
        if (this.frames != null) {
            int length = this.frames.length;

            for(int index = 0; index < length; ++index) {
                if (this.frames[index] != null) {
                    this.frames[index].release();
                    this.frames[index] = null;
                }
            }

            this.frames = null;
        }
    }
}
