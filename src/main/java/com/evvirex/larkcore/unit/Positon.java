/*
 * Holds an integer point with an extra rx and ry pair and per-axis scale factors; a point with a
 * negative x or y is invalid.
 */
package com.evvirex.larkcore.unit;

public class Positon {

    public static Positon createInValidPosition()
    {
        return new Positon(-1,-1);
    }

    /**
     * The factors are width1/width2 and height1/height2, and coordinates are truncated, e.g. x 33
     * with scaleX 1.5 gives 49. The factors are stored on the result for later getScaled calls.
     */
    public static Positon getScaledAbsPosition(Positon p,float width1,float height1,float width2,float height2)
    {
        float scaleX= width1 / width2;
        float scaleY= height1 / height2;
        int newX=(int)(p.getX()*scaleX);
        int newY=(int)(p.getY()*scaleY);
        int newRx=(int)(p.getRx()*scaleX);
        int newRy=(int)(p.getRy()*scaleY);
        Positon np=new Positon(newX,newY,newRx,newRy);
        np.setScale(scaleX,scaleY);
        return np;
    }

    public int x;
    public int y;
    public int rx=0;
    public int ry=0;

    public float scaleX=1f;
    public float scaleY=1f;

    public Positon(int x,int y,int rx,int ry)
    {
        this.x=x;
        this.y=y;
        this.rx=rx;
        this.ry=ry;
    }

    public Positon(int x,int y)
    {
        this.x=x;
        this.y=y;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getScaledX()
    {
        // Rounds rather than truncates: x 33 with scaleX 1.5 gives 50.
        return Math.round(x*scaleX);
    }

    public int getScaledY()
    {
        return Math.round(y*scaleY);
    }

    public int getRx()
    {
        return rx;
    }

    public int getRy()
    {
        return ry;
    }

    public int getScaledRx()
    {
        return Math.round(rx*scaleX);
    }

    public int getScaledRy()
    {
        return Math.round(ry*scaleY);
    }

    public boolean isValid()
    {
        // Only x and y are checked: the (-1,-1) from createInValidPosition fails this test, while
        // rx and ry may hold any value.
        return (x>=0)&&(y>=0);
    }

    public void setScale(float sx,float sy)
    {
        this.scaleX=sx;
        this.scaleY=sy;
    }

    public float getScaleX()
    {
        return this.scaleX;
    }

    public float getScaleY()
    {
        return this.scaleY;
    }
}
