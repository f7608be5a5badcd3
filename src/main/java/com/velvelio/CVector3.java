/*
 * A point or direction held as three float coordinates.
 */
package com.velvelio;

public class CVector3
{
	public float x;
	public float y;
	public float z;

	public CVector3()
	{
	}

	public CVector3(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
