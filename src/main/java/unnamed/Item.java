package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A placed bomb or item at a tile. State 0 means armed and drawn with tile type+81, so type 5
 * shows tile 86.
 */
public class Item {
    private RescueMissionCanvas game;
    public byte state;
    public byte type;
    private int layer;
    private int col;
    private int row;
    private long lastTick;

    public Item(RescueMissionCanvas game){
        this.game = game;
    }

    public void init(int layerIndex, int column, int line, byte kind){
        layer = layerIndex;
        col = column;
        row = line;
        type = kind;
        activate();
    }

    public void activate(){
        setState((byte)0);
    }

    public void setState(byte newState){
        state = newState;
        if(state == 0) {
            game.setTileInLayer(layer, 1, col, row, (byte)(type+81));
        } else {
            if(type == 5){
                game.setTileInLayer(layer, 1, col, row,(byte)87);
                // This bomb's state is already nonzero here, so the count covers only the other
                // armed type-5 bombs. Moving the state change after the count would count this
                // bomb too.
                int bombCount = 0;
                for(int n=0; n<game.items.length; n++){
                    Item bomb = game.items[n];
                    if(bomb.type == 5 && bomb.state == 0) {
                        bombCount++;
                    }
                }
                if(bombCount > 0){
                    // With 3 bombs still armed this reads "Bomb defused, only 3 to go."
                    game.showText(GameText.bombDefuseTexts[0]+bombCount+GameText.bombDefuseTexts[1]);
                } else {
                    // Reached only once no type-5 bomb is armed. Hostages in state 0 or 1 still
                    // count as present.
                    int hostageCount = 0;
                    for(int n=0; n<game.hostages.length; n++){
                        if(game.hostages[n].state == 0 || game.hostages[n].state == 1){
                            hostageCount++;
                        }
                    }
                    if(hostageCount > 0) {
                        game.showText(GameText.bombDefuseTexts[7]);
                    }
                    game.bomb.status = 1;
                }
            } else {
                game.setTileInLayer(layer, 1, col, row, (byte)0);
            }
            if(type != 0) { return; }
            // Only type 0 records when it left state 0.
            lastTick = System.currentTimeMillis();
        }
    }

    public boolean matches(int layerIndex, int x, int y){
        return layer == layerIndex && col == columnOf(x) && row == rowOf(y);
    }

    public int columnOf(int x){
        return x / 24;
    }
    public int rowOf(int y){
        // Rows count up from the level's bottom in 24-pixel bands. With height 240, y 0 is row 9
        // and y 239 is row 0.
        return game.getLevelHeight() / 24 - y / 24 - 1;
    }

    public void update(){
    }

    public DataOutputStream save(DataOutputStream out) throws IOException {
        out.writeInt(layer);
        out.writeInt(col);
        out.writeInt(row);
        out.writeByte(type);
        out.writeByte(state);
        return out;
    }

    public DataInputStream load(DataInputStream in) throws IOException {
        layer = in.readInt();
        col = in.readInt();
        row = in.readInt();
        type = in.readByte();
        state = in.readByte();
        return in;
    }
}
