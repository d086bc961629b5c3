/*
 * Mutable 2D float vector for touch points and offsets: set and aggiungi change it in place, while
 * sottrai returns a new instance, e.g. (5,7) minus (2,3) gives (3,4).
 */
package com.pellaTia.apptc20.touchimage;

/**
 * classe che rappresenta Vettore2D
 */
public class Vettore2D {
	private float x, y;
	
	public Vettore2D(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * A null source yields the origin (0,0) instead of failing.
	 */
	public Vettore2D(Vettore2D vector) {
		if (vector == null) {
			x = 0;
			y = 0;
		}
		else {
			x = vector.x;
			y = vector.y;
		}
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public void set(Vettore2D vector) {
		if (vector == null) {
			x = 0;
			y = 0;
		}
		else {
			x = vector.getX();
			y = vector.getY();
		}
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Euclidean length, so (3,4) gives 5.
	 */
	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	public void aggiungi(Vettore2D vector) {
		if (vector == null)
			return;
		
		x += vector.x;
		y += vector.y;
	}
	
	public static Vettore2D sottrai(Vettore2D vector, Vettore2D vector2) {
		return new Vettore2D(vector.getX() - vector2.getX(), vector.getY() - vector2.getY());
	}
	
}
