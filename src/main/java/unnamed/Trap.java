/*
 * Controls one door tile through the states 0 closed, 1 opening, 2 open and 3 closing. When closed
 * it writes 100 on layer 2, the value that Player.clampTarget and Monster.update treat as
 * blocking, and when open it writes 0. Opening takes three updates. The door then stays open for
 * timeout milliseconds of wall-clock time, and closing takes three updates that pause while the
 * player or a moving shooter stands in the doorway.
 */
package unnamed;

public class Trap
{
   private GameCanvas world;

   /**
    * Layer whose tile this door writes.
    */
   private int floor;
   public int tileX;
   public int tileY;
   
   /* 0: closed, 1: opening, 2: open, 3: closing */
   public byte state;
   
   private int counter;
   
   /**
    * Wall-clock milliseconds; state 2 ends once more than timeout has passed since startTime.
    */
   private long startTime;
   private long timeout=5000;

   /**
    * locked makes getActionType and probeDoor skip the door; blocked makes only probeDoor skip it.
    */
   public boolean locked;
   public boolean blocked;

   public Trap( GameCanvas level )
   {
      world=level;
   }
   
   public void place( int f, int x, int y )
   {
      floor=f;
      tileX=x;
      tileY=y;
      
      reset();
   }
   
   public void reset()
   {
      state=0;
      counter=0;
      world.setTileOnLayer( floor, 2, tileX, tileY, (byte)100 );
      
      // reset leaves locked unchanged.
      startTime=System.currentTimeMillis();
      blocked=false;
   }
   
   public void setLocked( boolean o )
   {
      locked=o;
      // Locking forces the door shut at once, while unlocking leaves its state alone.
      if( locked )
      {
         world.setTileOnLayer( floor, 2, tileX, tileY, (byte)100 );
         setState( (byte)0 );
         counter=0;
      }
   }
   
   public boolean isAvailable()
   {
      // A blocked door reports available only on odd frames.
      if( blocked && ( world.frameCount%2!=1 ) )
      {
         return false;
      }
      return true;
   }
   
   public boolean isAt( int f, int x, int y )
   {
      return( floor == f && tileX == x && tileY == y );
   }

   public boolean matchesPixel( int f, int x, int y )
   {
      return( floor == f && tileX == toTileX( x ) && tileY == toTileY( y ) );
   }
   
   public int toTileX( int x )
   {
      return( x/18 );
   }
   
   public int toTileY( int y )
   {
      return( world.getLevelPixelHeight()/20-y/20-1 );
   }
   
   public int getProgress()
   {
      // counter runs from 0 to 3, so this gives 0, 0, 1, 1.
      return counter/2;
   }
   
   public void setState( byte s )
   {
      state=s;
      if( state == 1 )
      {
         // Opening restores the 5000 ms wait, so shortenTimeout only lasts until the next opening.
         timeout=5000;
      }
      if( state == 2 )
      {
         startTime=System.currentTimeMillis();
      }
   }
   
   public void shortenTimeout()
   {
      this.timeout = 2000;
   }
   
   public void update()
   {
      final int openFrames=3;
      
      if( state == 1 )
      {
         counter++;
         if( counter == openFrames )
         {
            world.setTileOnLayer( floor, 2, tileX, tileY, (byte)0 );
            setState( (byte)2 );
         }
         return;
      }
         
      if( state == 2 )
      {
         if( System.currentTimeMillis()-startTime > timeout )
         {
            setState( (byte)3 );
         }
         return;
      }
         
      if( state == 3 )
      {
         boolean active=true;
         // Tile rows count upward, so this is the door tile or the one just below it.
         if( ( world.player.getTileX() == tileX ) && 
               ( world.player.getTileY() == tileY || world.player.getTileY()+1 == tileY ) )
         {
            active=false;
         }
         for( int i=0; i < world.shooters.length; ++i )
         {
            // Shooters in state 1 are moving monsters.
            if( world.shooters[i].state == 1 && world.shooters[i].getTileX() == tileX &&
               ( world.shooters[i].getTileY() == tileY || world.shooters[i].getTileY()+1 == tileY ) )
            {
               active=false;
            }
         }
         if( !active )
         {
            return;
         }
         // Counts back from 3, so closing also takes three unblocked updates.
         counter--;
         if( counter == 0 )
         {
            world.setTileOnLayer( floor, 2, tileX, tileY, (byte)100 );
            setState( (byte)0 );
         }
      }
      
   }
}
