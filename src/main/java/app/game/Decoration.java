/*
 * Draws a decoration and holds its saved enabled and selected bytes. The static drawDecorations
 * walks the parts of frame 0 of the decor sprite sheet, drawing per part a chosen image, a soup's
 * taste overlays or an extra image for large size; the instance methods pass width as the image
 * index. load reads the definition and makes sure the shared game reference exists before any
 * drawing.
 */
package app.game;

import app.game2.GameManager;
import base.util.DataReader;
import base.util.MathUtil;
import game.unit.Soup;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.util.Streams;

public class Decoration extends GameObject {
	public byte enabled=1;
	public byte selected=0;
	public byte highlighted=1;
	public String title;
	public int width;
	public int height;
	public int x;
	public String label;
	
	public static void drawDecorations(Graphics g, int x, int y, int index, Soup t, boolean large){
		Image p=null;
		// game is fetched here so the static method works even before any decoration has loaded.
		if(game==null)game=GameManager.getInstance();
		int[][] d=game.decorSprites.frames[0].getParts(0);
		Image[] k=game.decorSprites.images;
		for(int i=0;i<d.length;i++){
			int[] s=d[i];
			// Part image codes: 0 draws image index, 1 draws taste overlays, 2 draws image 104
			// only when large is true, and other codes draw nothing.
			if (s[1]>=0){
				int j=s[1];
				p=null;
				if (j==0){
					p=k[index];
				}else if(j==1){
					// part 1 draws the soup's taste overlays instead of an image
					if(t!=null){
					int[] o=null;
				    o=t.topTasteIndices();
				    for(int z=0;z<o.length;z++){
				    	// Entries of -1 and tastes with zero balance are skipped; alpha is forced
				    	// to 255 for each overlay and restored right after.
				    	if(o[z]!=-1){
				    	    if(t.balance[o[z]]!=0){
				    	    	 MathUtil.setAlpha(g,255);
				    	         game.decorSprites.drawPart(g,x,y,1,o[z]);	
				    	         MathUtil.resetAlpha(g);
				    	    }
				    }
				   }}
					// Skips the image draw below, since part 1 has already drawn its overlays.
					continue;
			    }else if(j==2){
					if(large){
					   p=k[104];
				    }
				}
				if (p!=null)
					g.drawRegion(p, x + (s[6]), y + (s[7]), s[2], s[3], s[4],s[5]);
			}
		}
	}
	@Override
	public void load(DataReader rf) {
		if(game==null)game=GameManager.getInstance();
		typeId=rf.readInt();
	    title=rf.readString();
		width=rf.readInt();
		height=rf.readInt();
		x=rf.readInt();
		label=rf.readString();
	}
	
	@Override
	public void readExtra(InputStream in) throws IOException {
		enabled=Streams.readByte(in);
		selected=Streams.readByte(in);
	}

	@Override
	public void writeExtra(OutputStream out) throws IOException {
		Streams.writeByte(out,enabled);
		Streams.writeByte(out,selected);
	}
	public void drawAt(Graphics g,int x,int y){
	drawDecorations(g,x,y,width,null,true);
	}
	public void drawWith(Graphics g, int x, int y,Soup t){
		drawWithFlag(g,x, y,t,true);
	   }
	public void drawWithFlag(Graphics g, int x, int y, Soup t,boolean large){
	   drawDecorations(g, x, y, width,t,large);
	}
	@Override
	public void reset(){
		       enabled=1;
		       selected=0;
		       // typeId 0 starts disabled but selected, every other type enabled and unselected.
		       if(this.typeId==0){
		    	 enabled=0;
		    	 selected=1;
		       }
	}
}
