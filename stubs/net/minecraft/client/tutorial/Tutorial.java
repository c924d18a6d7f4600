/*
 * Stand-in for the host's net.minecraft.client.tutorial.Tutorial: only the members the mod calls.
 */
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    public void setStep(TutorialSteps step) { this.step = step; }
}
