/**
 * Drives one enemy sprite per call as a pose-based state machine that positions it around the
 * player it captured at construction. From the idle pose 0, act rolls against cumulative
 * thresholds in levelConfigs to choose the next pose. Each other pose then runs for a frame budget
 * taken from entry 0 of its config row before resetPose is called. Speeds come from levelSizes and
 * distance bands from levelEnemies, all indexed by variant. The private helpers each steer along
 * one axis or turn the sprite toward the target, and they share the target and variant fields with
 * act.
 */
public final class MonsterBrain implements LevelTable
{
    /**
     * Player the brain steers relative to. It is read once from EntityManager.player, so a later
     * reassignment of that static is not seen here.
     */
    private Hero target;
    /**
     * Latest rollDice result. Each decision step in pose 0 rolls again before comparing, so no
     * earlier roll carries into the next comparison.
     */
    private int   roll;
    /**
     * Row index into levelConfigs, levelEnemies and levelSizes. It is package-private, defaults to
     * 0 until assigned, and -1 turns act into a no-op.
     */
    int     variant;

    public MonsterBrain()
    {
        target = EntityManager.player;
    }

    /**
     * Draws from ResourceArchive.randomBelow(100). The thresholds it is compared against are
     * running sums of config bytes, so each band's width is its share of that 100.
     */
    private void rollDice()
    {
        roll = ResourceArchive.randomBelow(100);
    }

    /**
     * Advances the brain one step. Each non-idle pose spends at most
     * levelConfigs[variant][pose][0] frames, counted in poseFrame, before resetPose is called.
     */
    public final void act(PlayerSprite sprite)
    {
        // Skips the step unless the sprite is in action 0 or 1, no redraw is pending and variant
        // is not -1.
        if((sprite.actionId == 0 || sprite.actionId == 1) && !GameScreen.redrawNeeded && variant != -1)
            switch(sprite.pose)
            {
                case 0: // '\0'
                {
                    // Decision row for the idle pose. Bytes 0-3 are band widths for the first
                    // roll, 5-10 split the attack band into poses 1-6, 11 splits the chase poses
                    // 8/9 and 12 splits the retreat poses 10/11; whatever lies past bytes 0-3
                    // falls to pose 12.
                    byte[] config = levelConfigs[variant][sprite.pose];
                    rollDice();
                    // Example: with bytes 0-3 of 30, 20, 20 and 10, a roll of 45 fails 45<30,
                    // passes 45<50 and picks pose 7; any roll of 80 or more reaches pose 12.
                    if(roll < config[0])
                    {
                        rollDice();
                        // A second roll picks among poses 1-6 by the running sums of bytes 5-10.
                        // If the roll is at or above their total, no branch matches and the pose
                        // stays 0, with only poseFrame reset.
                        if(roll < config[5])
                            sprite.pose = 1;
                        else
                        if(roll < config[5] + config[6])
                            sprite.pose = 2;
                        else
                        if(roll < config[5] + config[6] + config[7])
                            sprite.pose = 3;
                        else
                        if(roll < config[5] + config[6] + config[7] + config[8])
                            sprite.pose = 4;
                        else
                        if(roll < config[5] + config[6] + config[7] + config[8] + config[9])
                            sprite.pose = 5;
                        else
                        if(roll < config[5] + config[6] + config[7] + config[8] + config[9] + config[10])
                            sprite.pose = 6;
                        sprite.poseFrame = 0;
                    } else
                    if(roll < config[0] + config[1])
                    {
                        // Pose 7 is a wait that queues action 0 and counts frames.
                        sprite.pose = 7;
                        sprite.poseFrame = 0;
                    } else
                    if(roll < config[0] + config[1] + config[2])
                    {
                        // A fresh roll below byte 11 chases x-first (pose 8), otherwise y-first
                        // (pose 9).
                        rollDice();
                        if(roll < config[11])
                            sprite.pose = 8;
                        else
                            sprite.pose = 9;
                        sprite.poseFrame = 0;
                    } else
                    if(roll < config[0] + config[1] + config[2] + config[3])
                    {
                        // A fresh roll below byte 12 starts the horizontal retreat (pose 10),
                        // otherwise the vertical one (pose 11).
                        rollDice();
                        if(roll < config[12])
                            sprite.pose = 10;
                        else
                            sprite.pose = 11;
                    } else
                    {
                        // Remaining band: pose 12 repositions around the target, using the margin
                        // levelEnemies[variant][0][0] against the 0 to 800 x range.
                        sprite.pose = 12;
                        sprite.poseFrame = 0;
                        // Axis 2 when the sprite is right of the target and the target is past the
                        // left margin. Axis 3 when the sprite is at or left of it and the target
                        // is short of 800 minus the margin. Otherwise, for example a sprite right
                        // of a target hugging the left edge, the pose is reset.
                        if(sprite.x > target.x && target.x > 0 + levelEnemies[variant][0][0])
                            sprite.setMoveAxis(2);
                        else
                        if(sprite.x <= target.x && target.x < 800 - levelEnemies[variant][0][0])
                            sprite.setMoveAxis(3);
                        else
                            sprite.resetPose();
                    }
                    break;
                }

                // Poses outside 0-12 are left untouched here.
                default:
                    break;

                // Pose 10 retreats horizontally, with speed pointing away from the target
                // (negative x when the sprite is left of it). Reaching x 10 or 790 hands over to
                // the vertical retreat of pose 11.
                case 10: // '\n'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        sprite.queueAction((byte)1);
                        // Once the horizontal gap exceeds byte 1 of this pose's row, the retreat
                        // ends in the wait pose 7.
                        if(Math.abs(sprite.x - target.x) > levelConfigs[variant][sprite.pose][1])
                        {
                            sprite.queueAction((byte)0);
                            sprite.pose = 7;
                            sprite.poseFrame = 0;
                        } else
                        if(sprite.x < target.x)
                        {
                            sprite.setMoveAxis(2);
                            sprite.setSpeeds(-levelSizes[variant][0], 0);
                            if(target.x - sprite.x > levelConfigs[variant][sprite.pose][1] || sprite.x <= 10)
                                sprite.pose = 11;
                        } else
                        {
                            sprite.setMoveAxis(3);
                            sprite.setSpeeds(levelSizes[variant][0], 0);
                            if(sprite.x - target.x > levelConfigs[variant][sprite.pose][1] || sprite.x >= 790)
                                sprite.pose = 11;
                        }
                        // Runs after any pose switch above. A switch to 7 therefore starts that
                        // pose at frame 1, and a switch to 11 keeps the running count.
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;

                // Pose 11 mirrors pose 10 on y. Byte 2 is the separation limit, movement is away
                // from the target, and reaching y 240 or 340 flips back to pose 10.
                case 11: // '\013'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        sprite.queueAction((byte)1);
                        if(Math.abs(sprite.y - target.y) > levelConfigs[variant][sprite.pose][2])
                        {
                            sprite.queueAction((byte)0);
                            sprite.pose = 7;
                            sprite.poseFrame = 0;
                        } else
                        if(sprite.y < target.y)
                        {
                            sprite.setSpeeds(0, -levelSizes[variant][1]);
                            if(target.y - sprite.y >= levelConfigs[variant][sprite.pose][2] || sprite.y <= 240)
                                sprite.pose = 10;
                        } else
                        {
                            sprite.setSpeeds(0, levelSizes[variant][1]);
                            if(sprite.y - target.y >= levelConfigs[variant][sprite.pose][2] || sprite.y >= 340)
                                sprite.pose = 10;
                        }
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;

                // Holds with action 0 until the frame budget runs out.
                case 7: // '\007'
                    sprite.queueAction((byte)0);
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                        sprite.poseFrame++;
                    else
                        sprite.resetPose();
                    break;

                // Pose 8 closes the x gap first, then the y gap. When both are within bytes 1 and
                // 2 it drops into pose 7, which the increment below starts at frame 1.
                case 8: // '\b'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        if(Math.abs(sprite.x - target.x) > levelConfigs[variant][sprite.pose][1])
                        {
                            moveTowardPlayerX(sprite);
                            faceTowardPlayer(sprite);
                        } else
                        if(Math.abs(sprite.y - target.y) > levelConfigs[variant][sprite.pose][2])
                            moveTowardPlayerY(sprite);
                        else
                        {
                            sprite.queueAction((byte)0);
                            sprite.pose = 7;
                            sprite.poseFrame = 0;
                        }
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;

                // Pose 9 is pose 8 with the axis order swapped: y is aligned before x.
                case 9: // '\t'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        if(Math.abs(sprite.y - target.y) > levelConfigs[variant][sprite.pose][2])
                            moveTowardPlayerY(sprite);
                        else
                        if(Math.abs(sprite.x - target.x) > levelConfigs[variant][sprite.pose][1])
                        {
                            moveTowardPlayerX(sprite);
                            faceTowardPlayer(sprite);
                        } else
                        {
                            sprite.queueAction((byte)0);
                            sprite.pose = 7;
                            sprite.poseFrame = 0;
                        }
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;

                // Attack poses share one branch. levelEnemies[variant][pose] gives the minimum x
                // gap (0), maximum x gap (1) and y tolerance (2), and levelConfigs byte 1 is the
                // action queued to strike. Example: with 40, 90 and 10, a target 60 away on the
                // same row is in range and the strike is queued.
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        if(Math.abs(sprite.y - target.y) > levelEnemies[variant][sprite.pose][2])
                        {
                            moveTowardPlayerY(sprite);
                            faceTowardPlayer(sprite);
                        } else
                        if(Math.abs(sprite.x - target.x) < levelEnemies[variant][sprite.pose][0])
                        {
                            // Too close, so back off along x. A target within the margin of x 0
                            // sends the sprite to +x, and one within it of 800 sends it to -x.
                            // Otherwise the sprite moves away from the target, and to -x when the
                            // x values are equal.
                            sprite.queueAction((byte)1);
                            if(target.x < 0 + levelEnemies[variant][sprite.pose][0])
                                sprite.setSpeeds(levelSizes[variant][0], 0);
                            else
                            if(target.x > 800 - levelEnemies[variant][sprite.pose][0] || sprite.x < target.x)
                                sprite.setSpeeds(-levelSizes[variant][0], 0);
                            else
                            if(sprite.x > target.x)
                                sprite.setSpeeds(levelSizes[variant][0], 0);
                            else
                            {
                                sprite.isMovingSideways();
                                sprite.setSpeeds(-levelSizes[variant][0], 0);
                            }
                            faceTowardPlayer(sprite);
                        } else
                        if(Math.abs(sprite.x - target.x) > levelEnemies[variant][sprite.pose][1])
                        {
                            moveTowardPlayerX(sprite);
                            faceTowardPlayer(sprite);
                        } else
                        {
                            // In range on both axes: the sprite turns to the target before the
                            // strike is queued, then the pose ends.
                            faceTowardPlayer(sprite);
                            sprite.queueAction(levelConfigs[variant][sprite.pose][1]);
                            sprite.resetPose();
                        }
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;

                // Pose 12 uses the pose-0 margins of levelEnemies: the x margin at [0][0] and the
                // y margin at [0][1].
                case 12: // '\f'
                    if(sprite.poseFrame < levelConfigs[variant][sprite.pose][0])
                    {
                        // Too near the target's row, so move vertically. Example with a margin of
                        // 20: a target at y 340 (above 330) sends the sprite to -y, one at y 240
                        // (below 250) to +y, and one at y 300 sends it away from the target.
                        if(Math.abs(sprite.y - target.y) < levelEnemies[variant][0][1])
                        {
                            sprite.queueAction((byte)1);
                            if(target.y >= 230 + levelEnemies[variant][0][1])
                                if(target.y > 350 - levelEnemies[variant][0][1])
                                    sprite.setSpeeds(0, -levelSizes[variant][1]);
                                else
                                if(sprite.y < target.y)
                                    sprite.setSpeeds(0, -levelSizes[variant][1]);
                                else
                                    sprite.setSpeeds(0, levelSizes[variant][1]);
                            else
                                sprite.setSpeeds(0, levelSizes[variant][1]);
                        } else
                        if(target.x > 0 + levelEnemies[variant][0][0] && sprite.isMovingSideways() && sprite.x > target.x - levelEnemies[variant][0][0])
                        {
                            // isMovingSideways picks the side. True moves -x while the sprite is
                            // right of target.x minus the margin, false moves +x while it is left
                            // of target.x plus the margin, each only if the target is past that
                            // margin from the edge.
                            sprite.queueAction((byte)1);
                            sprite.setSpeeds(-levelSizes[variant][0], 0);
                        } else
                        if(target.x < 800 - levelEnemies[variant][0][0] && !sprite.isMovingSideways() && sprite.x < target.x + levelEnemies[variant][0][0])
                        {
                            sprite.queueAction((byte)1);
                            sprite.setSpeeds(levelSizes[variant][0], 0);
                        } else
                        {
                            // Gap reached or no room left: face the target, queue action 0 and end
                            // the pose.
                            faceTowardPlayer(sprite);
                            sprite.queueAction((byte)0);
                            sprite.resetPose();
                        }
                        sprite.poseFrame++;
                    } else
                    {
                        sprite.resetPose();
                    }
                    break;
            }
    }

    /**
     * Queues action 1 on every call, then sets the variant's y speed toward the target, or zero
     * when level.
     */
    private void moveTowardPlayerY(PlayerSprite sprite)
    {
        sprite.queueAction((byte)1);
        if(sprite.y < target.y)
            sprite.setSpeeds(0, levelSizes[variant][1]);
        else
        if(sprite.y > target.y)
            sprite.setSpeeds(0, -levelSizes[variant][1]);
        else
            sprite.setSpeeds(0, 0);
    }

    private void moveTowardPlayerX(PlayerSprite sprite)
    {
        // Switches to action 1 through setAction only when it is not already current, then sets
        // the x speed toward the target, or zero when the x values are equal.
        if(sprite.actionId != 1)
            sprite.setAction(1, false, true);
        if(sprite.x < target.x)
            sprite.setSpeeds(levelSizes[variant][0], 0);
        else
        if(sprite.x > target.x)
            sprite.setSpeeds(-levelSizes[variant][0], 0);
        else
            sprite.setSpeeds(0, 0);
    }

    private void faceTowardPlayer(PlayerSprite sprite)
    {
        // While actionId is 3 the facing is left as it is.
        if(sprite.actionId == 3)
            return;
        // 2 when the target is left of or level with the sprite, 3 when it is to the right, the
        // same codes act passes to setMoveAxis.
        sprite.moveMode = target.x - sprite.x <= 0 ? 2 : 3;
    }
}
