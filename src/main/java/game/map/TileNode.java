/*
 * Per-cell search record for TileMap: byte position, parent link (-1 when none), cost, total
 * estimate and flag bits.
 */
package game.map;

public class TileNode {

	public byte col, row;
	public byte parentCol, parentRow;
	public int estimate;
	public int cost;
	public byte flags;
	
	public TileNode() {

	}
	
	public TileNode(int col, int row) {
		this.cost = Integer.MAX_VALUE;
		this.estimate = Integer.MAX_VALUE;
		this.col = (byte) col;
		this.row = (byte) row;
		this.parentCol = -1;
		this.parentRow = -1;
		this.flags = 0;
	}
}
