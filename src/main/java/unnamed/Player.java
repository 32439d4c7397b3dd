/*
 * Moves the player and runs its weapon, pickups, interactions and death. Input sets dir and speed
 * through setDirection, and update then counts down the fire, reload, action and death timers
 * before moving. A move is proposed in targetX and targetY, checked by clampTarget against the
 * level edges and blocking tiles, and, unless the slot is SNIPER, checked against walkers before
 * it is committed. The tile ahead can then give ammo or a pickup. getActionType chooses what lies
 * in front and stores target or trap, which interact then acts on. Weapon values live in
 * durability (loaded charge) and quantity (reserve), both indexed by slot.
 */
package unnamed;

public class Player
{
   public int posX;   
   public int posY;
   public int dir;
   public int speed;
   public int health;
   public int armor;
   /**
    * Index into durability and quantity; it is also compared with PISTOL, GRENADE and SNIPER.
    */
   public int slot;
   
   public boolean hasKey;
   public boolean hasBadge;
   public Trap trap;

   public static final int[][] offsets =
   {
      { 10, 10, -7, -9 },
      { -12,  8,  8, -9 }
   };
   
   private final byte PISTOL=0;
   private final byte GRENADE=2;
   private final byte SNIPER=3;
   
   /**
    * Action codes returned by getActionType and also by Monster.probeDoor.
    */
   public static final byte NO_ACTION=-1;
   public static final byte TALK=0;
   public static final byte DEFUSE=1;
   public static final byte OPEN_DOOR=2;
   
   private int frame;
   private static final byte[] frames=new byte[]{ 0, 1, 2, 1 };
   
   /**
    * durability is the loaded charge and quantity the reserve; both hold a single entry.
    */
   private int[] durability=new int[1];
   private int[] quantity=new int[1];

   private GameCanvas world;
   private int counter;
   /**
    * The monster found by the last TALK result, passed to startDialog.
    */
   private Monster target;
   
   public static final byte[][] directions=
   {
      {  0,  1,  0, -1,  1,  1, -1, -1 },
      { -1,  0,  1,  0, -1,  1,  1, -1 }
   };
   
   /**
    * Each timer drops by one per update, and isIdle needs all four except finished at zero before
    * the player can act.
    */
   private byte reloadTimer;
   private byte actionTimer;
   public byte fireDelay;
   private byte deathTimer;
   /**
    * Becomes 1 when the death countdown ends and then stops all movement in update.
    */
   public byte finished;
   
   /**
    * Candidate position built in update and adjusted by clampTarget before it is copied into posX
    * and posY.
    */
   private int targetX;
   private int targetY;
	
	public Player( GameCanvas level )
	{
	   world=level;
	}
	
	public void spawn( int x, int y, int f )
	{
	   posX=x;
	   posY=y;
	   dir=f;
	   reset();
	}
	
	/**
	 * Restores a full start but keeps position and dir.
	 */
	public void reset()
	{
	   speed=0;
      health=100;
      armor=100;
      counter=0;
      frame=1;
   	fireDelay=0;
   	deathTimer=0;
   	reloadTimer=0;
   	actionTimer=0;
      durability[0]=0;
      quantity[0]=0;
      slot=PISTOL;
      hasKey=false;
      hasBadge=false;
      finished=0;
	}
	
	public void advanceSlot()
	{
      slot++;
      // The wrap bound is durability.length-1, which with a single entry is 0, so the slot comes
      // back to 0.
      if( slot >= durability.length-1 )
      {
         slot=0;
      }
      
      int sum=0;
      for( int i=0; i < quantity.length; ++i )
      {
         sum+=quantity[i];
      }
      // Skips on when some reserve exists but the new slot has neither charge nor reserve.
      if( sum > 0 && durability[slot] == 0 && quantity[slot] == 0 )
      {
         advanceSlot();
      }
	}
	
	public int getCharge()
	{
	   return durability[slot];
	}
	
   public int getQuantity()
   {
      return quantity[slot];
   }
   
   /**
    * Rounds up to whole loads of 10, or counts single units for grenades. Example: a reserve of
    * 25 gives 2+1 = 3.
    */
   public int getUsableCount()
   {
      int d=10;
      if( slot == GRENADE )
      {
         d=1;
      }
      
      int extra=quantity[slot]%d>0 ? 1 : 0;
      return quantity[slot]/d+extra;
   }
   
	public int getTotal( int item )
	{
	   // Charge plus reserve for one item index.
	   return quantity[item]+durability[item];
	}
	
	public boolean isIdle()
	{
	   return fireDelay == 0 && reloadTimer == 0 && actionTimer == 0 && deathTimer == 0;
	}
	
	/**
	 * Only arms reloadTimer. The reserve moves into the charge when update counts the timer down to
	 * 0. Slot 1 waits 8 ticks instead of 4.
	 */
	public void reload()
	{
	   if( slot == GRENADE )
	   {
	      return;
	   }
	   
	   // Needs idle timers and some reserve; a load only starts when the charge is under 10, a
	   // full load.
	   if( !isIdle() || quantity[slot] == 0 )
      {
         return;
      }
      
   	if( durability[slot] < 10 )
   	{
         reloadTimer=4;
         if( slot == 1 )
         {
            reloadTimer*=2;
         }
   	}
   	
	}

   public boolean isAt( int x, int y )
   {
      return( x == getTileX() && y == getTileY() );
   }
   
   public int getTileX()
   {
      return( posX/18 );
   }
   
   public int getTileY()
   {
      return( world.getLevelPixelHeight()/20-posY/20-1 );
   }
   
   public int getFrame()
   {
      return( frames[frame] );
   }
   
	public void setDirection( int d )
	{
   	// Heading and speed can't change while a timer runs.
   	if( !isIdle() )
   	{
   	   return;
   	}
   	dir=d;
   	if( directions[0][d]!=0 && directions[1][d]!=0 )
   	{
         // Diagonals move 4 px on each axis per tick and straight moves 6 px.
         speed=4;
      }
      else
      {
         speed=6;
      }
	}
	
	public void stop()
	{
	   speed=0;
      // Frame 1 is the standing pose.
      frame=1;
	}
   
	public void interact()
	{
      int ax=posX+directions[0][dir]*12;
      int ay=posY+directions[1][dir]*13;
      // Each branch calls getActionType again, so target or trap is refreshed before it is used.
      if( getActionType() == TALK )
      {
         world.startDialog( target );
      }
      if( getActionType() == DEFUSE )
      {
         // Every pickup at the probe point on the current layer gets state 1.
         for( int i=0; i < world.pickups.length; ++i )
         {
            Pickup p=world.pickups[i];
            if( p.matches( world.layer, ax, ay ) )
            {
               p.setState( (byte)1 );
            }
         }
      }
      if( getActionType() == OPEN_DOOR )
      {
         Trap t=world.findHazardAt( ax, ay );
         if( t != null )
         {
         	// The 4-tick action timer makes the player busy, which blocks new actions and movement
         	// input.
         	actionTimer=4;
         	if( world.level == 4 )
         	{
               int tx=t.tileX;
               int ty=t.tileY;
               for( int i=0; i < world.walkers.length; ++i )
               {
                  Creature w=world.walkers[i];
                  int wx=w.spawnTileX();
                  int wy=w.spawnTileY();
                  // On level 4, the first walker whose spawn tile lines up with the door and lies
                  // under 3 tiles away is deactivated, and the method ends there.
                  if( tx == wx && Math.abs( ty-wy )<3 || ty == wy && Math.abs( tx-wx )<3 )
                  {
                     w.active=false;
                     return;
                  }
               }
         	}
         }
      }
	}
	
	/* Determines what interacting with the spot in front of the player would do */
	public byte getActionType()
	{
	   // Priority order: a shooter with dialog left in front, then an unlocked hazard, then a bomb.
	   // Sets target or trap as a side effect.
	   if( !isIdle() )
	   {
	      return NO_ACTION;
	   }
	   // With the sniper slot nothing can be triggered.
	   if( slot == SNIPER )
	   {
	      return NO_ACTION;
	   }
      int ax=posX+directions[0][dir]*12;
      int ay=posY+directions[1][dir]*13;
      for( int i=0; i < world.shooters.length; ++i )
      {
         // A shooter qualifies when it is on this layer, idle, has lines left, and is within one
         // tile of the probe point.
         if( world.shooters[i].floor == world.layer && world.shooters[i].state == 0 && world.shooters[i].canAdvance()
               && Math.abs( world.shooters[i].posX-ax ) < 18 && Math.abs( world.shooters[i].posY-ay ) < 20 )
         {
            target=world.shooters[i];
            return TALK;
         }
      }
      byte front=world.getTile( 1, ax, ay );
      byte back=world.getTile( 2, ax, ay );
      // Unlike Monster.probeDoor, a blocked hazard still counts here; only locked ones are
      // skipped.
      if( (front==110||front==111) && back!=0 )
      {
         for( int i=0; i < world.hazards.length; ++i )
         {
            if( world.hazards[i].matchesPixel( world.layer, ax, ay ) && !world.hazards[i].locked )
            {
               trap=world.hazards[i];
               return OPEN_DOOR;
            }
         }
      }
      // Tile 86 on layer 1 is the defusable item.
      if( front == 86 )
      {
         return DEFUSE;
      }
      return NO_ACTION;
	}
	
	public void attack()
	{
   	if( !isIdle() )
   	{
   	   return;
   	}
   	// Spends one charge. Every weapon except the grenade also fires a shot that starts half a
   	// tile ahead (9 px, 10 px) and moves 5 px per tick.
   	if( durability[slot] > 0 )
   	{
   	   --durability[slot];
      	if( slot != GRENADE )
      	{
      	   // Blocks further actions for 3 ticks; the shot's last argument set is slot+1.
      	   fireDelay=3;
            world.spawnParticleDetailed( world.layer, 
                  posX+directions[0][dir]*18/2, 
                  posY+directions[1][dir]*20/2, 
                  directions[0][dir]*5, directions[1][dir]*5, 0, (byte)0, (byte)(slot+1), true );
      	}
         // Once the weapon is completely spent, it moves on to another slot.
         if( durability[slot] == 0 && quantity[slot] == 0 )
         {
            advanceSlot();
         }
   	}
   	else
   	{
   	   // With no charge left, attacking starts a reload instead.
   	   reload();
   	}
	}
	
	public boolean isShooting()
	{
	   return( fireDelay > 0 );
	}
	
	public boolean isReloading()
	{
	   return( reloadTimer > 0 );
	}

   public boolean isDead()
   {
      // True from the first tick of the countdown onward, since finished stays 1.
      return( deathTimer > 0 || finished == 1 );
   }
	
	public int getDeathProgress()
	{
	   final int totalFrames=4;
	   final int naps=1;
	   
	   if( deathTimer > 0 )
	   {
   	   // deathTimer 4 to 1 gives 0 to 3; naps 1 leaves the value unscaled.
   	   return( totalFrames-deathTimer )/naps;
   	}
   	else
   	{
   	   return( totalFrames-1 );
   	}
	}
	
	/**
	 * Per call: armor drops by 6 and snaps to 0 below 5. Health drops by 2, or by 8 once armor
	 * is empty. From full, armor empties on call 16 with health at 68, and health reaches 0 on
	 * call 24.
	 */
	public void takeHit( int time )
	{
	   /* not happening with the sniper */
	   if( slot == SNIPER )
	   {
	      return;
	   }

      final int armorLoss=6;
      final int healthLoss=2;
      
	   int h=healthLoss;
      if( armor > 0 )
      {
         armor-=armorLoss;
         if( armor < 5 )
         {
            armor=0;
         }
      }
      else
      {
         h=4*healthLoss;
      }
      health-=h;
      // Anything at or below 5 counts as dead and is clamped to 0; the countdown starts only once.
      if( health <= 5 )
      {
         health=0;
         if( deathTimer == 0 && finished != 1 )
         {
         	deathTimer=4;
         	world.playSound( 1 );
         }
      }
	}
   


   public void addStock( int t, int value )
   {
      // Only item 0 gets past this check.
      if( t != 0 )
      {
         return;
      }

      // The reserve gains twice value, and the charge is then topped up to 10 from it. Example:
      // charge 4 and value 15 give 30 minus 6, so the reserve rises by 24 and the charge becomes
      // 10.
      quantity[t]+=2*value;
      if( t != GRENADE && durability[t] < 10 )
      {
         quantity[t]-=10-durability[t];
         durability[t]=10;
      }
      if( t == GRENADE )
      {
         --quantity[t];
         durability[t]=1;
      }
      if( t == SNIPER )
      {
         slot=SNIPER;
      }
   }
   
   public void clampTarget()
   {
      int gap=2;
      
      // Keeps the target 9 px from the left and right edges and 10 px from the top and bottom.
      if( targetX < gap+7 )
      {
         targetX=gap+7;
      }
      if( targetY < gap+8 )
      {
         targetY=gap+8;
      }
      if( targetX > world.getLevelPixelWidth()-gap-7 )
      {
         targetX=world.getLevelPixelWidth()-gap-7;
      }
      if( targetY > world.getLevelPixelHeight()-gap-8 )
      {
         targetY=world.getLevelPixelHeight()-gap-8;
      }

      if( slot != SNIPER )
      {
   	   // Probes ahead by the full speed in x but only half the speed in y.
   	   int a=world.getTile( 2, 
   	         targetX+directions[0][dir]*speed/1, targetY+directions[1][dir]*speed/2 );
   	   if( a == 100 )
   	   {
   	   	// Heading right with tile 120 twenty pixels up, at twice the speed ahead, raises
   	   	// world.layer and keeps the move without the edge checks below.
   	   	if( dir==1 && speed>0 && world.getTile( 2, targetX+directions[0][dir]*speed*2, targetY-20 ) == 120 )
   	   	{
   	   		world.layer+=1;
   	   		return;
   	   	}
   	      targetX=posX;
   	      targetY=posY;
   	   }
   	   
   	   // Vertical moves test two points 2 px apart in x at the leading edge, so a wall that
   	   // touches only one side still stops the player.
   	   if( directions[1][dir]*speed!=0 && (targetX != posX || targetY != posY) )
   	   {
   	   	byte b, c;
	         b=world.getTile( 2, targetX+2, targetY+directions[1][dir]*speed );
            c=world.getTile( 2, targetX-2, targetY+directions[1][dir]*speed );
   		   if( b==100 || c==100 )
   		   {
   	         targetX=posX;
   	         targetY=posY;
   		   }
   	   }
   	   
   	   // Horizontal moves test the same way with points 2 px apart in y.
   	   if( directions[0][dir]*speed!=0 && (targetX != posX || targetY != posY) )
   	   {
   	   	byte b, c;
	         b=world.getTile( 2, targetX+directions[0][dir]*speed, targetY+2 );
            c=world.getTile( 2, targetX+directions[0][dir]*speed, targetY-2 );
   		   if( b==100 || c==100 )
   		   {
   	         targetX=posX;
   	         targetY=posY;
   		   }
      	}
      }
   	
   }

   public void update()
   {
      if( fireDelay > 0 )
      {
         --fireDelay;
      }
		if( reloadTimer > 0 )
		{
			--reloadTimer;
			if( reloadTimer==0 )
			{
			   // Moves min(10 - charge, reserve) into the charge. Example: charge 3 and reserve 5
			   // give 7, capped to 5, so the charge is 8 and the reserve 0.
			   int y=10-durability[slot];
			   if( y>quantity[slot] )
			   {
			   	y=quantity[slot];
			   }
   			durability[slot]+=y;
   			quantity[slot]-=y;
			}
		}
		if( actionTimer > 0 )
		{
			--actionTimer;
		}
		if( deathTimer > 0 )
		{
			--deathTimer;
		   if( deathTimer==0 )
   		{
   			finished=1;
   		}

		}
		if( finished == 1 )
		{
		   return;
		}

      
      if( speed>0 )
      {
         targetX=posX+directions[0][dir]*speed;
         targetY=posY+directions[1][dir]*speed;
         clampTarget();
         
         if( slot != SNIPER )
         {
   	      // A diagonal that is fully blocked tries to slide with two thirds of the speed, first
   	      // vertically and then horizontally. Example: speed 4 gives 2 px.
   	      if( targetX == posX && targetY == posY && directions[0][dir]!=0 && directions[1][dir]!=0 )
   	      {
   	         targetX=posX;
   	         targetY=posY+directions[1][dir]*speed*2/3;
   	         clampTarget();
   	         if( targetX == posX && targetY == posY )
   	         {
               targetX=posX+directions[0][dir]*speed*2/3;
               targetY=posY;
               clampTarget();
   	         }
   	      }
   	      for( int i=0; i < world.walkers.length; ++i )
   	      {
   	         // Any walker in state 0 on this layer within half a tile of the target cancels the
   	         // move.
   	         if( world.walkers[i].state == 0 && world.walkers[i].floor == world.layer &&
   	             Math.abs(world.walkers[i].posX-targetX) < 9 && Math.abs(world.walkers[i].posY-targetY) < 10 )
   	         {
   	            targetX=posX;
   	            targetY=posY;
   	         }
   	      }
   	   }
         
         posX=targetX;
         posY=targetY;
         
         ++frame;
         if( frame >= frames.length )
         {
            frame=0;
         }
         
         // The pickup probe looks 12 px ahead on both axes.
         int px=posX+directions[0][dir]*12;
         int py=posY+directions[1][dir]*12;
         byte tile=world.getTile( 1,
               px, py );
         
         // Tile 51 adds 60 to the reserve of slot 0, tops the charge up to 10, selects that slot
         // and clears the tile.
         if( tile == 51 )
         {
            if( tile != 54 )
            {
            	int t=tile-51;
            	quantity[t]+=60;
            	if( t == GRENADE )
            	{
            	   quantity[t]-=21;
            	   durability[t]=1;
            	}
            	else if( durability[t] < 10 )
            	{
   	         	quantity[t]-=10-durability[t];
   	         	durability[t]=10;
            	}
            	if( t != GRENADE )
                  slot=t;
            }
            world.setTile( 1, px, py, (byte)0 );
         }
         // Health and armor pickups are left in place when already full.
         if( tile >= 81 && tile <= 85 )
         {
            for( int i=0; i < world.pickups.length; ++i )
            {
               Pickup p=world.pickups[i];
               if( p.matches( world.layer, px, py ) )
               {
	            	// Kinds: 0 health, 1 key, 2 armor, 3 badge, 4 adds 20 to the slot-0 reserve;
	            	// each one used is set to state 1.
	            	switch( p.kind )
	            	{
	               case 0:
	            	   if( health < 100 )
	            	   {
	                     health=100;
	            		   p.setState( (byte)1 );
	            	   }
	            		break;
	               case 1:
	                  hasKey=true;
	                  p.setState( (byte)1 );
	                  break;
	               case 2:
	            	   if( armor < 100 )
	            	   {
	                     armor=100;
	                     p.setState( (byte)1 );
	            	   }
	            		break;
	               case 3:
	                  hasBadge=true;
	                  p.setState( (byte)1 );
	                  break;
	               case 4:
	                  quantity[0]+=20;
	                  p.setState( (byte)1 );
	                  break;
	               default:
            	      break;
	            	}
            	}
            }
            return;
         }
      }
   }
}
