package unnamed;

/**
  Represents a rotation or an orientation.
*/
public final class Quaternion extends Rotation {
  
  /**
   * Shared scratch objects. computeRotationBetween overwrites them, so calls must not overlap.
   */
  private static Vector3 tempVector = new Vector3();
  private static AxisAngle tempAxisAngle = new AxisAngle();
  
  /**
    Set as identity rotation.
  */
  public Quaternion() {
    x = 0.0f;
    y = 0.0f;
    z = 0.0f;
    w = 1.0f;
  }
  
  /**
    Set to identity rotation.
  */
  private void setIdentity() {
    x = 0.0f;
    y = 0.0f;    
    z = 0.0f;
    w = 1.0f;
  }
  
  /**
    Re-initialize axis angle rotation as quaternion.
    
    @param a angle/axis vector to represent as quaternion
  */
  private void setFromAxisAngle(AxisAngle a) {
    
    // check if a zero vector
    float mag = (float)Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
    
    // An axis shorter than 1e-10 gives the identity rotation and skips the 1/mag division.
    if(mag < 1e-10f) {      
      w = 1.0f;
      
      this.x = 0.0f;
      this.y = 0.0f;      
      z = 0.0f;
      
      return;
    }
    
    // The unit axis is scaled by sin(angle/2) and w is cos(angle/2). For angle pi about y this
    // gives w=0, y=1.
    mag = 1.0f / mag;
    
    float sin = FastMath.sin(0.5f * a.strength);
    
    w = FastMath.cos(0.5f * a.strength);
    
    this.x = mag * a.x * sin;
    this.y = mag * a.y * sin;
    z = mag * a.z * sin;
  }
  
  /**
    Set rotation from one vector to another.
    
    @param q rotation to set
    @param a source direction vector
    @param b destination direction vector
  */
  public static void setRotationBetween(Quaternion q, Vector3 a, Vector3 b) {
    // With a null axis, opposite vectors rotate about the y axis.
    computeRotationBetween(q, a, b, null);
  }
  
  /**
    (Mutates tempVector)
  
    Setting rotation between two vectors with an optional axis. The axis is
    used when the rotation angle is about 180 degrees, where the cross product
    does not give a well-defined axis for rotation.
    
    @param q rotation to set
    @param a source direction vector
    @param b target direction vector
    @param axis axis to use for opposite vectors, or null for the y axis
  */
  private static void computeRotationBetween(
    Quaternion q, Vector3 a, Vector3 b, Vector3 axis)
  {    
    float angle = a.angleTo(b);
    
    // very close to zero, so return identity quaternion
    if(angle > 1e-10f) {
      
      // The threshold sits just below pi. Near 180 degrees a and b are nearly opposite and their
      // cross product is close to zero, so a fixed axis is used instead.
      if(angle >= 3.141592653489793) {
        
        if(axis != null) { 
          tempVector.copy((Vec3) axis);
        }
        else {
          // use y-axis by default
          tempVector.set(0.0f, 1.0f, 0.0f);
        }
      }
      else {
        // normal case where angle is not 180 degrees
        tempVector.setCross(a, b);
      }
      
      tempAxisAngle.set(tempVector, angle);
      q.setFromAxisAngle(tempAxisAngle);
    }
    else {
      // An angle of 1e-10 or less counts as no rotation.
      q.setIdentity();
    }
  }
}
