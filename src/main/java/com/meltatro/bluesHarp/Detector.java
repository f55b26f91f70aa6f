/*
 * Maps a touch point to the index of the rectangle holding it and tells how far down that
 * rectangle it lies; every slot must be filled through set before get, since get reads all areas.
 */
package com.meltatro.bluesHarp;

public class Detector {
    public static class Area {
        public final int x, y, width, height;
        public Area(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
    public final int length;
    private final Area[] areas;//ここに各音の位置を入れていく

    public Detector(int length) {
        this.length = length;
        this.areas = new Area[length];
    }

    //new Area(x,y,width,height)で引数を入力する
    public void set(int index, Area area) {
        areas[index] = area;
    }

    public int get(int x, int y) {
    int res = -1;
        for (int i = 0; i < length; i++) {
            int dx = x - areas[i].x;
            int dy = y - areas[i].y;
            // Edges are half-open and the loop never breaks, so on overlap the highest index wins;
            // e.g. area (10,20,30,40) takes (39,59) but not (40,20).
            if (dx >= 0 && dx < areas[i].width && dy >= 0 && dy < areas[i].height) { res = i; }
        }
        return res;//押されたのが何番目の音かを返す
    }

    public float getHeightDeviationFromTop(int i, int y) {
        // E.g. y=20 in an area with y=10 and height 40 gives 0.25.
        return (float)(y - areas[i].y) / areas[i].height;//押された位置が音の上端から高さのどの割合にあるかを返す
    }
}
