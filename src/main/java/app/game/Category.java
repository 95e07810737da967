/*
 * Holds a link rule between buildings: load reads its name, type byte, link table and level, while
 * open and active form the saved state. canConnect checks a pair of units against the link table,
 * connect records the category on the first unit once they match, and reset returns active to the
 * loaded type.
 */
package app.game;

import base.util.DataReader;
import game.map.GameUnit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.Streams;

public class Category extends GameObject {
 public static final String[] NAMES={"植物","音响","水边","风情","运动","娱乐","宣传","休息"};
	public String name;
	public byte type;
	/**
	 * canConnect reads two rows, row j holding the cost or typeId that the unit in position j must
	 * match.
	 */
	public int[][] links;
	public int level;
	public byte open=0;
	public byte active=1;
	public byte ready=1;
	@Override
	public void load(DataReader rf) {
		
		typeId=rf.readInt();
		name = rf.readString();
		type= rf.readByte();
		links =rf.readIntMatrix();
		level=rf.readInt();
	}

	
	@Override
	public void readExtra(InputStream in) throws IOException {
		open=Streams.readByte(in);
		active=Streams.readByte(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out,open);
		Streams.writeByte(out,active);
	}
	
	// both orderings of the pair are tried against the link table
	public boolean canConnect(GameUnit n,GameUnit u){
		    // Units of the same typeId never connect. A unit whose building has kind 2 never
		    // matches, so such a pair always fails; otherwise the pair succeeds if either ordering
		    // matches both rows.
		    boolean v=false;
			if(n.getUnitInfo().typeId!=u.getUnitInfo().typeId){
					GameUnit[][] k={{n,u},{u,n}};
					for(int i=0;i<k.length;i++){
						GameUnit p[]=k[i];
					    int count=0;
						for(int j=0;j<p.length;j++){
						     Building2 b=p[j].getUnitInfo();
						     if(b.kind!=2){
						     if((links[j][0]==b.cost||links[j][1]==b.typeId)){
							    count++;
						         }
						     }
						  }
						if(count==p.length){
							v=true;break;}
								}
				}return v;
			}
	 

	public void connect(GameUnit n,GameUnit u) {
		if(canConnect(n,u)){
			// Only n records the category, and a duplicate add is skipped.
			active=0;
			if(!n.attached.contains(this))
			n.attached.add(this);
		}
		
	}


	@Override
	public void reset() {
		open=0;
		active=type;
	}

}
