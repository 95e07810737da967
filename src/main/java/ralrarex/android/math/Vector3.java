/*
 * Mutable three-component float vector whose add and set methods change the instance in place,
 * with its fields also open to direct access.
 */
package ralrarex.android.math;

public class Vector3 {
	public float x;
	public float y;
	public float z;
	
	/**
	 * Leaves all components at 0.
	 */
	public Vector3() {
	}
	
	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}
	
	public float getX() { return x; }
	public void setX(float x) {this.x = x; }
	public void add(float x, float y, float z){
		this.x += x;
		this.y += y;
		this.z += z;
	}
	public void add(Vector3 v){
		this.add(v.x, v.y, v.z);
	}
	public float getY() { return y; }
	public void setZ(float z) {this.z = z; }
	public void set(float x, float y, float z){
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public void set(Vector3 v){
		this.set(v.x, v.y, v.z);
	}
	public float getZ() { return z; }
}
