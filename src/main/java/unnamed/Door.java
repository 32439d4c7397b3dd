/*
 * Keeps one door on one floor tile in step with layer 2 of the world: tile 100 there while closed,
 * 0 once fully open. update runs once per frame through the states closed, opening, open and
 * closing. Opening takes 3 updates. The door stays open until timeout milliseconds pass, then
 * takes 3 updates to close, pausing while people stand at it. setLocked forces it shut, and save
 * and load stream the fields in one shared order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * While closed, a door writes tile 100 on layer 2 of its tile.
 */
public class Door
{
   private RescueMissionCanvas world;

   private int floor;
   public int tileX;
   public int tileY;
   
   /* 0: closed, 1: opening, 2: open, 3: closing */
   public byte state;
   
   /**
    * Steps taken while opening, 0 up to 3, and counted back down while closing, so a door set to
    * opening in the middle of closing resumes from the step it had reached.
    */
   private int counter;
   
   private long startTime;
   /**
    * How many milliseconds the door stays open, measured from startTime. shortenTimeout lowers it
    * to 2000 until the next opening puts back 5000.
    */
   private long timeout=5000;

   public boolean locked;
   public boolean blocked;

   public Door( RescueMissionCanvas level )
   {
      world=level;
   }
   
   public void init( int f, int x, int y )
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
      // Tile 100 on layer 2 is what the hero's movement and shots test for, so writing it here
      // makes the closed door solid.
      world.setTileInLayer( floor, 2, tileX, tileY, (byte)100 );
      
      // reset leaves locked unchanged.
      startTime=System.currentTimeMillis();
      blocked=false;
   }
   
   public void setLocked( boolean o )
   {
      locked=o;
      if( locked )
      {
         // Locking shuts the door at once from any state. Unlocking leaves the state and the tile
         // as they are.
         world.setTileInLayer( floor, 2, tileX, tileY, (byte)100 );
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
      return( x/24 );
   }
   
   public int toTileY( int y )
   {
      // Rows are counted from the bottom. Example: level height 240 and y 30 give 10-1-1 = 8.
      return( world.getLevelHeight()/24-y/24-1 );
   }
   
   public int getFrame()
   {
      // Counter values 0 to 3 map to frames 0, 0, 1, 1.
      return counter/2;
   }
   
   public void setState( byte s )
   {
      state=s;
      if( state == 1 )
      {
         timeout=5000;
      }
      if( state == 2 )
      {
         // The open period is timed from this moment, so timeout runs from when the door is fully
         // open, not from when it started opening.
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
         // Three updates after opening starts from counter 0, the wall tile is cleared and the
         // door counts as open.
         if( counter == openFrames )
         {
            world.setTileInLayer( floor, 2, tileX, tileY, (byte)0 );
            setState( (byte)2 );
         }
         return;
      }
         
      if( state == 2 )
      {
         // Example: with the default 5000, closing starts on the first update more than 5 s after
         // the door opened.
         if( System.currentTimeMillis()-startTime > timeout )
         {
            setState( (byte)3 );
         }
         return;
      }
         
      if( state == 3 )
      {
         boolean active=true;
         // Closing pauses while the hero or a moving hostage stands on the door's tile or on the
         // tile whose Y is one less.
         if( ( world.player.getTileX() == tileX ) && 
               ( world.player.getTileY() == tileY || world.player.getTileY()+1 == tileY ) )
         {
            active=false;
         }
         for( int i=0; i < world.hostages.length; ++i )
         {
            if( world.hostages[i].state == 1 && world.hostages[i].getTileX() == tileX &&
               ( world.hostages[i].getTileY() == tileY || world.hostages[i].getTileY()+1 == tileY ) )
            {
               active=false;
            }
         }
         if( !active )
         {
            return;
         }
         // Each update that is not paused takes one step back. At 0 the wall tile returns and the
         // door is closed.
         counter--;
         if( counter == 0 )
         {
            world.setTileInLayer( floor, 2, tileX, tileY, (byte)100 );
            setState( (byte)0 );
         }
      }
      
   }

   public DataOutputStream save( DataOutputStream out ) throws IOException
   {
      // Fields are written in the exact order load reads them. Any change here must be made there
      // too.
      out.writeInt( floor );
      out.writeInt( tileX );
      out.writeInt( tileY );
      out.writeByte( state );
      out.writeInt( counter );
      out.writeBoolean( locked );
      out.writeBoolean( blocked );
      return out;
   }

   public DataInputStream load( DataInputStream in ) throws IOException
   {
      floor=in.readInt();
      tileX=in.readInt();
      tileY=in.readInt();
      // Going through setState restarts the open timer at load time for an open door and puts back
      // the full timeout for an opening one, since neither startTime nor timeout is saved.
      setState( in.readByte() );
      counter=in.readInt();
      locked=in.readBoolean();
      blocked=in.readBoolean();
      return in;
   }
}
