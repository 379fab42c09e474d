package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
  Static utility methods for reducing repetitive graphics drawing code.
*/
public final class GraphicsUtil {

  /**
    Draw unwrapped text.
  */
  public static void drawText(Graphics g, PooledCharBuffer text, int x , int y) {
    // Draws text.length chars starting at text.offset, anchored at the top-left corner (x, y).
    g.drawChars(
      (char[]) text.chars, text.offset, text.length,
      x, y, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
    Draw word-wrapped text.
    
    @param alignment 1 centers each line, 2 aligns it right, anything else
    aligns it left
  */
  public static void drawWrappedText(
    Graphics g, PooledCharBuffer text,
    Font font, int x, int y, int screenWidth, int screenHeight, int alignment)
  {    
    // Lines are drawn top down, each fontHeight pixels below the previous one, until the text ends
    // or the next line would start at or below y + screenHeight.
    int fontHeight = font.getHeight();
    
    int lineBegin = 0;
    int lineWidth = 0;
    
    int left = x;
    int bottom = y + screenHeight;
    
    char[] chars = (char[]) text.chars;
    int length = text.length;
    int offset = text.offset;
    
    // a line is full once its width comes within this many pixels of the
    // available width
    int widthBias = 1;
    
    for(int i = 0; i < length; i++) {

      char c = text.charAt(i);
      
      boolean lineEnds = c == '\n';
      
      lineWidth += font.charWidth(c);
      
      // With widthBias 1 and screenWidth 100, a line counts as full once its width reaches 99
      // pixels.
      boolean filledBuffer = lineWidth >= screenWidth - widthBias;
      
      // if the linebuffer is about to zero out
      if(filledBuffer || (i == length-1) || lineEnds)  {
        
        int last = i;
        
        // if it ended due to filling buffer and not something else
        if(filledBuffer && !lineEnds) {
          
          // trace back to the last whitespace
          while(i > lineBegin) {
            
            // Any char up to ' ' (space, tab, newline, other control chars) is a break point; the
            // i++ keeps that char at the end of this line so the next line starts after it.
            if((int)text.charAt(i) <= (int)' ') {
              i++;
              break;
            }
            
            i--;                                        
          }
          
          // word was too long to fit in a line, set last back to filling
          // buffer
          if(i == lineBegin) {
            // No break point between lineBegin and the overflow, so the word is cut at the char
            // that made the line full.
            i = last;
          }
        }
        
        // include the last char of string, unless it is a newline
        int lineEnd = (i == length-1 && !lineEnds) ? i + 1 : i;

        // An empty line, such as two newlines in a row, draws nothing but still moves y down one
        // line.
        if(lineEnd != lineBegin) {
         
          // Alignment is measured against screenWidth, not against the space right of x. For
          // screenWidth 100 and a 60 pixel line, the remainder is 40: right alignment shifts by
          // 40, centering by 20.
          int remainder = screenWidth - font.charsWidth(
            chars, offset + lineBegin, lineEnd - lineBegin);

          if(alignment == 2) {
            x += remainder;
          }
          else if(alignment == 1) {
            x += remainder >> 1;
          }

          g.drawChars(
            chars, offset + lineBegin, lineEnd-lineBegin,
            x, y, Graphics.LEFT | Graphics.TOP);
        }
      
        // After a break at whitespace, i already points at the next line's first char; the loop's
        // i++ moves on from there, so that char's width starts the new line's width. A newline
        // is skipped and adds nothing.
        lineWidth = lineEnds ? 0 : font.charWidth(text.charAt(i));
        lineBegin = i;
        
        // if it's an endline thing, skip the char
        if(lineEnds) {
          lineBegin++;
        }
        
        // Alignment changed x, so it goes back to the left edge for the next line.
        x = left;
        
        // go down one line
        y += fontHeight;

        if(
          // can move no more
          i == length-1 || 
          // text vertically overflows bounds
          y >= bottom)
        {                
          return;
        }
      }
    }
  }
  
  /**
   * Joins each vertex to the next and then closes the outline from the last vertex back to the
   * first; x and y must be the same length and non-empty.
   */
  public static void drawPolygonOutline(Graphics g, int[] x, int[] y) {
    
    int last = x.length - 1;
    
    for(int i = 0; i < last; i++) {
      g.drawLine(x[i], y[i], x[i+1], y[i+1]); 
    }
           
    g.drawLine(x[last], y[last], x[0], y[0]);
  }
  
  /**
   * Fills a polygon given in vertex order by cutting off triangles at the leftmost vertex. The
   * arrays passed in are never written to, because removal and splitting build new arrays. Fewer
   * than 3 vertices draws nothing.
   */
  public static void fillPolygon(Graphics g, int[] x, int[] y) {
    
    while(x.length > 2) {
      
      int v = indexOfMinX(x);
      
      int v2 = (v + 1) % x.length;
      int v1 = (v > 0) ? v - 1 : x.length-1;
      
      int ear = -1;
      
      boolean hasCleft = false;
      
      // look for the leftmost other vertex inside the triangle at v
      if(x.length > 3) {
        
        for(int j = 0; j < x.length; j++) {
          
          if(j == v || j == v2 || j == v1) {
            continue;
          }
          
          if(isInsideTriangle(
            x[j], y[j],
            x[v], y[v], x[v2], y[v2], x[v1], y[v1]))
          {
            // Picks the vertex with the smallest x inside the triangle; on a tie the lower index
            // wins.
            if(!hasCleft || x[j] < x[ear]) {
              ear = j;
              hasCleft = true;
            }
          }
        }
      }
      
      // no vertex inside, so fill the triangle and drop v
      if(!hasCleft) {
        
        g.fillTriangle(x[v], y[v], x[v2], y[v2], x[v1], y[v1]);
        
        int[][] nextResult = removeVertex(x, y, v);
        x = nextResult[0];
        y = nextResult[1];
      }
      // a vertex lies inside, so split the polygon between v and it
      else {
        
        // The two pieces share the diagonal from v to ear, so filling both covers the whole
        // polygon and ends this loop.
        int[][][] split = splitPolygon(x, y, v, ear);
        
        int[][] f0 = split[0];
        int[][] f1 = split[1];
        
        fillPolygon(g, f0[0], f0[1]);
        fillPolygon(g, f1[0], f1[1]);

        break;
      }
    }               
  } 
  
  /**
    Check if point fits inside triangle.
 
    @param px point x
    @param py point y
    @param vx triangle vertex 0 x
    @param vy triangle vertex 0 y
    @param v1x triangle vertex 1 x 
    @param v1y triangle vertex 1 y
    @param v2x triangle vertex 2 x
    @param v2y triangle vertex 2 y
    
    @return true if point strictly inside triangle, false otherwise
  */
  private static boolean isInsideTriangle(
    int px, int py,
    int vx, int vy, int v1x, int v1y, int v2x, int v2y)
  {
    // Bounding-box rejection first; points on the box edge still go on to the side tests.
    if(
      px < min3(vx, v1x, v2x) || px > max3(vx, v1x, v2x) ||
      py < min3(vy, v1y, v2y) || py > max3(vy, v1y, v2y))
    {
      return false;
    }
    
    // isOnSameSide needs a strictly positive product, so a point on an edge or at a vertex counts
    // as outside.
    return 
      isOnSameSide(px, py, vx, vy, v1x, v1y, v2x, v2y) &&
      isOnSameSide(px, py, v1x, v1y, vx, vy, v2x, v2y) &&
      isOnSameSide(px, py, v2x, v2y, vx, vy, v1x, v1y);
  }
  
  private static int[][][] splitPolygon(int[] x, int[] y, int a, int b) {
    
    int aSize, bSize;
    
    if(b < a) {
      // aPart runs forward from a to b, wrapping past the end. For 6 vertices with a=4, b=1 it is
      // 4,5,0,1 (size 4), and bPart is 1,2,3,4 (size 4). Both include a and b, so the sizes add up
      // to length + 2.
      aSize = x.length-a+b+1;
    }
    else {
      aSize = b-a+1;
    }
    
    bSize = x.length-aSize+2;
    
    int[][] aPart = new int[2][aSize];
    int[][] bPart = new int[2][bSize];
    
    for(int i = 0; i < aSize; i++) {
      
      int j = (a+i) % x.length;
      
      aPart[0][i] = x[j];
      aPart[1][i] = y[j];
    }
    
    for(int i = 0; i < bSize; i++) {
      
      int j = (b+i) % x.length;
      
      bPart[0][i] = x[j];
      bPart[1][i] = y[j];
    }
    
    int[][][] result = new int[2][][];
    
    result[0] = aPart;
    result[1] = bPart;
    
    return result;
  }
  
  private static int[][] removeVertex(int[] x, int[] y, int at) {
    
    int[] newX = new int[x.length-1];
    int[] newY = new int[y.length-1];
    
    int[][] result = new int[2][];
    
    result[0] = newX;
    result[1] = newY;
    
    for(int i = 0, j = 0; i < x.length; i++) {
      
      if(i == at) {
        continue;
      }
      
      newX[j] = x[i];
      newY[j] = y[i];
      
      j++;
    }
    
    return result;
  }
  
  /**
   * Ties keep the lowest index; an empty array throws.
   */
  private static int indexOfMinX(int[] nums) {
    
    int min = 0;
    int val = nums[0];
    
    for(int i = 1; i < nums.length; i++) {
      
      if(nums[i] < val) {
        min = i;
        val = nums[i];
      }
    }
    
    return min;
  }
  
  private static boolean isOnSameSide(
    int px, int py, int x, int y, int x2, int y2, int x3, int y3)
  {
    // Signs of the 2D cross products of p and of (x, y) against the line through (x2, y2) and (x3,
    // y3); a zero result means a point lies on the line. The product is taken in long, as two
    // cross products of a few hundred pixels each overflow int.
    return
      ((long) ((px - x2) * (y3 - y2) - (x3 - x2) * (py - y2)) *
      ((x - x2) * (y3 - y2) - (x3 - x2) * (y - y2)) > 0);
  }
  
  private static int min3(int a, int b, int c) {
    return Math.min(Math.min(a, b), c);
  }
  
  private static int max3(int a, int b, int c) {
    return Math.max(Math.max(a, b), c);
  }
}
