/*
 * A map item tied to one grid cell, whose state picks the tile shown on plane 1 there: kind+81
 * while state is 0 and tile 0 otherwise, with kind 5 showing tile 87 instead. Setting a non-zero
 * state on a kind 5 item counts the other kind 5 items still in state 0 and shows that count. When
 * none are left, it sets stageScript.stepStart to 1, after a note if any shooter is in state 0 or
 * 1.
 */
package unnamed;

public class Pickup {
    private GameCanvas game;
    public byte state;
    public byte kind;
    private int layer;
    private int col;
    private int row;
    private long lastTick;

    public Pickup(GameCanvas game){
        this.game = game;
    }

    public void place(int layer, int column, int line, byte kind){
        this.layer = layer;
        col = column;
        row = line;
        this.kind = kind;
        activate();
    }

    public void activate(){
        setState((byte)0);
    }

    public void setState(byte newState){
        state = newState;
        if(state == 0) {
            game.setTileOnLayer(layer, 1, col, row, (byte)(kind+81));
        } else {
            if(kind == 5){
                game.setTileOnLayer(layer, 1, col, row,(byte)87);
                int bombCount = 0;
                for(int n=0; n<game.pickups.length; n++){
                    Pickup bomb = game.pickups[n];
                    if(bomb.kind == 5 && bomb.state == 0) {
                        bombCount++;
                    }
                }
                if(bombCount > 0){
                    game.showDialogText(GameText.bombDefuseTexts[0]+bombCount+GameText.bombDefuseTexts[1]);
                } else {
                    int enemyCount = 0;
                    for(int n=0; n<game.shooters.length; n++){
                        if(game.shooters[n].state == 0 || game.shooters[n].state == 1){
                            enemyCount++;
                        }
                    }
                    if(enemyCount > 0) {
                        game.showDialogText(GameText.bombDefuseTexts[7]);
                    }
                    game.stageScript.stepStart = 1;
                }
            } else {
                game.setTileOnLayer(layer, 1, col, row, (byte)0);
            }
            if(kind != 0) { return; }
            // Only kind 0 records the wall-clock time when its state leaves 0.
            lastTick = System.currentTimeMillis();
        }
    }

    public boolean matches(int layer, int x, int y){
        return this.layer == layer && col == columnOf(x) && row == rowOf(y);
    }

    public int columnOf(int x){
        return x / 18;
    }
    public int rowOf(int y){
        // Rows count up from the bottom in 20 px steps: in a level 400 px high, y 0 gives row 19
        // and y 399 gives row 0. Columns are 18 px wide, so x 40 is column 2.
        return game.getLevelPixelHeight() / 20 - y / 20 - 1;
    }

    public void reset(){
    }
}
