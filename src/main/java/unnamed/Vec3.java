package unnamed;

/**
  A 3D vector, 'friendly' to fixed-point coordinates.
*/
public class Vec3 {
  
  /**
    Scale from 16.16 fixed point to float.
  */
  private static final float NUM_TO_FLOAT = (float)(1.0 / 64) / 1024;                                

  /**
    Vector x component.
  */
  public float x;
  
  /**
    Vector y component.
  */
  public float y;
  
  /**
    Vector z component.
  */
  public float z;
  
  /**
    Zero vector constructor.
  */
  public Vec3() {
    
    this.x = 0.0f;
    this.y = 0.0f;
    this.z = 0.0f;
  }
  
  /**
    Constructor.
  */
  public Vec3(float x, float y, float z) {
    
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
    Set the values.
  */
  public final void set(float x, float y, float z) {
    
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
    Set to a copy of the other vector.
  */
  public final void copy(Vec3 other) {
    
    // other must not be null.
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
  }
 
  /**
    Set from 16.16 fixed-point values.
  */
  public final void setFixed(int x, int y, int z) {
  
    // NUM_TO_FLOAT is 1/65536, so 65536 becomes 1.0f and 32768 becomes 0.5f.
    this.x = NUM_TO_FLOAT * x;
    this.y = NUM_TO_FLOAT * y;
    this.z = NUM_TO_FLOAT * z;
  }

  /**
    Set as sum of two other vectors.
  */
  public final void sum(Vec3 a, Vec3 b) {
    
    // Each component is read before it is written, so a or b may be this vector.
    x = a.x + b.x;
    y = a.y + b.y;
    z = a.z + b.z;
  }

  /**
    Compound addition operator.
  */
  public final void add(Vec3 other) {
    
    x += other.x;
    y += other.y;
    z += other.z;
  }

  /**
    Set as difference between two other vectors.
  */
  public final void difference(Vec3 a, Vec3 b) {
    
    // Each component is read before it is written, so a or b may be this vector.
    x = a.x - b.x;
    y = a.y - b.y;
    z = a.z - b.z;
  }

  /**
    Compound subtraction operator.
  */
  public final void subtract(Vec3 other) {
    
    x -= other.x;
    y -= other.y;
    z -= other.z;
  }
    
  /**
    Invert and store negation in object.
  */
  public final void negate() {
    
    x = -x;
    y = -y;
    z = -z;
  }

  /**
    Set scaled copy of other vector to self.
    
    @param s scaling factor
    @param other vector to scale copy from
  */
  public final void scaledCopy(float s, Vec3 other) {
    
    // other may be this vector, since each component reads only its own value.
    x = s * other.x;
    y = s * other.y;
    z = s * other.z;
  }

  /**
    Multiply components a scaling factor.
    
    @param s scaling factor
  */
  public final void scale(float s) {
    
    x *= s;
    y *= s;
    z *= s;
  }
}
