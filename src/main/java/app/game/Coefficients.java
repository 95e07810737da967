/*
 * Reads a type id and then a string array from the DataReader, parsing every string into one float
 * of values.
 */
package app.game;

import base.util.DataReader;

public class Coefficients extends GameObject {
	public float[] values ;

	@Override
	public void load(DataReader in) {
		typeId = in.readInt() ;
		String[] snums = in.readStringArray();
		values = new float[snums.length];
		for(int i = 0; i < values.length; ++i){
			values[i] = Float.parseFloat(snums[i]) ;
		}
	}
}
