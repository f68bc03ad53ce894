/*
 * Stores scale, translation, rotation and size as ints, built from float arguments that the
 * constructor narrows to whole numbers.
 */
package uk.co.senab.photoview;

/**
 * 转换基础属性
 * 1、缩放
 * 2、偏移
 * 3、旋转
 * 4、宽
 * 5、高
 *
 */
public class Transform {

        public int scaleX, scaleY;
        public int translateX, translateY;
        public int rotate;
        public int width, height;

        public Transform(float sx, float sy, float tx, float ty, float r, float w, float h) {
            // Casting truncates toward zero, so a scale of 1.9f becomes 1 and -0.5f becomes 0.
            scaleX = (int) sx;
            scaleY = (int) sy;
            translateX = (int) tx;
            translateY = (int) ty;
            rotate = (int) r;
            width = (int) w;
            height = (int) h;
        }

}
