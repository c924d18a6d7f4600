/*
 * Geometry of one model cube: its bounds, its textured faces, and a matrix from cube space into
 * its part's space. Face.uvAt maps a point on a face to texture coordinates by interpolating the
 * corner UVs.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public record CubeGeo(Vector3f min, Vector3f max, List<CubeGeo.Face> faces, Matrix4f cubeToPart) {
   public static record Face(Vector3f[] corners, float[] u, float[] v, Vector3f normal) {
      public float[] uvAt(Vector3f p) {
         Vector3f e1 = (new Vector3f(this.corners[1])).sub(this.corners[0]);
         Vector3f e3 = (new Vector3f(this.corners[3])).sub(this.corners[0]);
         Vector3f d = (new Vector3f(p)).sub(this.corners[0]);
         float l1 = e1.lengthSquared();
         float l3 = e3.lengthSquared();
         // s and t are the fractions of d along the edges to corners 1 and 3, and 0 on a
         // degenerate edge; a point at the middle of e1 gives s=0.5, t=0, so u = u0 + 0.5*(u1-u0).
         float s = l1 < 1.0E-9F ? 0.0F : d.dot(e1) / l1;
         float t = l3 < 1.0E-9F ? 0.0F : d.dot(e3) / l3;
         // Clamping makes points off the face read the UV at its nearest border.
         s = Math.max(0.0F, Math.min(1.0F, s));
         t = Math.max(0.0F, Math.min(1.0F, t));
         return new float[]{this.u[0] + s * (this.u[1] - this.u[0]) + t * (this.u[3] - this.u[0]), this.v[0] + s * (this.v[1] - this.v[0]) + t * (this.v[3] - this.v[0])};
      }
   }
}
