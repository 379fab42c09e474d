/*
 * Shows a trail node at a given position and hides it again once FADE_TIME of accumulated update
 * time has passed. BallPhysics keeps a pool of these and reuses the hidden ones.
 */
package com.dorrenix.nineholegolfjava;

import unnamed.Group3D;
import unnamed.Vector3;

public final class TrailFader
    {
        public static  float  FADE_TIME = 0.4f;
        private float elapsed;
        public Group3D node;

        public TrailFader(Group3D n)
            {
                node = n;
            }
            
        public final void start(Vector3 position)
            {
                node.visible = true;
                elapsed = 0;
                node.transform.setPosition(position);
            }
            
        public final void update(float dt)
            {
                elapsed += dt;
                // With dt 0.0625, six updates reach 0.375, so the node hides on the seventh
                // (0.4375).
                if (elapsed >= FADE_TIME)
                    {
                        elapsed = 0;
                        node.visible = false;
                    }
            }
    }
