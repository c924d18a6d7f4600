/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.deployer;

public class DeployerBlockEntity {
}
