/*
 * Integer fixed-point helpers in which 1024 stands for 1.0. They provide sine and cosine of whole
 * degrees from a quarter-wave table, a table-seeded integer square root, and small vector
 * operations on int arrays. The vector routines write into the out array they are given and return
 * it. length and normalize shift components right by 5 before squaring so the sums fit in an int,
 * which drops the low 5 bits.
 */
package FenneVex;

public final class FixedMath {
   private static final byte[] sinTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70,
           74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102,
           -99, -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
           -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4,
           -3, -2, -2, -1, -1, -1, -1, -1};
   private static final byte[] sqrtTable = new byte[]{0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
           64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102,
           103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125,
           126, -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113,
           -112, -112, -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98,
           -97, -96, -96, -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82,
           -81, -80, -80, -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67,
           -67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53,
           -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41,
           -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29,
           -28, -27, -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17,
           -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5,
           -5, -4, -4, -3, -3, -2, -2, -1};

   /**
    * Takes whole degrees, folds any angle into 0..90 using sign, modulo and mirroring, and returns
    * a value from −1024 to 1024; table bytes are read as unsigned. Example sin(270): 270 > 180
    * becomes 90 with negateHalf set, 90 takes 256, negation gives −256, and the shift gives −1024.
    */
   public static final int sin(int angle) {
      int negateInput = 0;
      int negateHalf = 0;
      if(angle < 0) {
         angle = -angle;
         negateInput = 1;
      }

      if(angle >= 360) {
         angle %= 360;
      }

      if(angle > 180) {
         angle = 360 - angle;
         negateHalf = 1;
      }

      if(angle > 90 && angle <= 180) {
         angle = 180 - angle;
      }

      int value;
      // Only indices 0..89 are read; exactly 90 takes the full value of 256.
      if(angle < 90) {
         value = toUnsigned(sinTable[angle]);
      } else {
         value = 256;
      }

      if(negateHalf != 0) {
         value *= -1;
      }

      if(negateInput != 0) {
         value *= -1;
      }

      return value << 2;
   }

   /**
    * Uses cos(a) = sin(a + 90), so cos(0) is 1024.
    */
   public static final int cos(int angle) {
      return sin(angle + 90);
   }

   // 查表求近似值，再按数值范围做零到两次牛顿迭代修正
   public static final int sqrt(int value) {
      // Returns floor √value for value ≥ 0. The branches pick a shift that brings value into table
      // index range 64..255, with a matching shift of the entry. Below 256 the entry is used
      // directly. From 256 to 65535 it gets one added and no Newton step; up to 2^24 gets one
      // step, and larger values two.
      int skipRefine = 0;
      int singleStep = 0;
      int root;
      if(value >= 65536) {
         if(value >= 16777216) {
            if(value >= 268435456) {
               if(value >= 1073741824) {
                  root = toUnsigned(sqrtTable[value >> 24]) << 8;
               } else {
                  root = toUnsigned(sqrtTable[value >> 22]) << 7;
               }
            } else if(value >= 67108864) {
               root = toUnsigned(sqrtTable[value >> 20]) << 6;
            } else {
               root = toUnsigned(sqrtTable[value >> 18]) << 5;
            }
         } else {
            if(value >= 1048576) {
               if(value >= 4194304) {
                  root = toUnsigned(sqrtTable[value >> 16]) << 4;
               } else {
                  root = toUnsigned(sqrtTable[value >> 14]) << 3;
               }
            } else if(value >= 262144) {
               root = toUnsigned(sqrtTable[value >> 12]) << 2;
            } else {
               root = toUnsigned(sqrtTable[value >> 10]) << 1;
            }

            singleStep = 1;
         }
      } else if(value >= 256) {
         if(value >= 4096) {
            if(value >= 16384) {
               root = toUnsigned(sqrtTable[value >> 8]) + 1;
            } else {
               root = (toUnsigned(sqrtTable[value >> 6]) >> 1) + 1;
            }
         } else if(value >= 1024) {
            root = (toUnsigned(sqrtTable[value >> 4]) >> 2) + 1;
         } else {
            root = (toUnsigned(sqrtTable[value >> 2]) >> 3) + 1;
         }

         skipRefine = 1;
      } else {
         return toUnsigned(sqrtTable[value]) >> 4;
      }

      if(skipRefine == 0) {
         if(singleStep != 0) {
            // Newton step: averages root and value/root, with the + 1 added before the shift.
            root = root + 1 + value / root >> 1;
         } else {
            root = root + 1 + value / root >> 1;
            root = root + 1 + value / root >> 1;
         }
      }

      // Lowers an estimate that is one too high; this runs for every path except the small-value
      // early return.
      if(root * root > value) {
         --root;
      }

      return root;
   }

   public static final void subtract(int[] out, int[] first, int[] second) {
      out[0] = first[0] - second[0];
      out[1] = first[1] - second[1];
   }

   /**
    * Example (3072, 4096): the scaled parts 96 and 128 give 25600, and an exact root of 160 shifts
    * back to 5120.
    */
   public static final int length(int[] vector) {
      int x = vector[0] >> 5;
      int y = vector[1] >> 5;
      return sqrt(x * x + y * y) << 5;
   }

   /**
    * Reads a byte as 0..255: −128 becomes 128, and −1 becomes 255.
    */
   private static final int toUnsigned(byte value) {
      return (value + 256) % 256;
   }

   /**
    * Clears the 10 fractional bits, rounding toward negative infinity: 1500 gives 1024, and −1
    * gives −1024.
    */
   public static final int roundDown(int value) {
      return value & -1024;
   }

   public static final int[] setZero(int[] vector) {
      vector[2] = 0;
      vector[1] = 0;
      vector[0] = 0;
      return vector;
   }

   public static final int[] setVector(int[] vector, int x, int y, int z) {
      vector[0] = x;
      vector[1] = y;
      vector[2] = z;
      return vector;
   }

   /**
    * Gives the vector scaled to length 1024, or zero for a zero vector. Components are copied into
    * a new array first, so out may be the same array as vector.
    */
   public static final int[] normalize(int[] out, int[] vector) {
      int[] scaled = new int[3];
      scaled[0] = vector[0] >> 5;
      scaled[1] = vector[1] >> 5;
      scaled[2] = vector[2] >> 5;
      int len = sqrt(scaled[0] * scaled[0] + scaled[1] * scaled[1] + scaled[2] * scaled[2]) << 5;
      scaled[0] <<= 5;
      scaled[1] <<= 5;
      scaled[2] <<= 5;
      if(len != 0) {
         scaleDown(out, scaled, len);
      } else {
         setZero(out);
      }

      return out;
   }

   /**
    * Each product is shifted right by 10 to stay in 1024-per-unit form. All six products are
    * computed before out is written, so out may alias either input.
    */
   public static final int[] cross(int[] out, int[] first, int[] second) {
      int yz = first[1] * second[2] >> 10;
      int zy = first[2] * second[1] >> 10;
      int zx = first[2] * second[0] >> 10;
      int xz = first[0] * second[2] >> 10;
      int xy = first[0] * second[1] >> 10;
      int yx = first[1] * second[0] >> 10;
      out[0] = yz - zy;
      out[1] = zx - xz;
      out[2] = xy - yx;
      return out;
   }

   /**
    * Fixed-point division: shifting by 10 before dividing keeps the quotient in 1024-per-unit
    * form, e.g. 512 over 1024 gives 512. normalize only calls it with a nonzero divisor.
    */
   private static final int[] scaleDown(int[] out, int[] vector, int divisor) {
      out[0] = (vector[0] << 10) / divisor;
      out[1] = (vector[1] << 10) / divisor;
      out[2] = (vector[2] << 10) / divisor;
      return out;
   }
}
