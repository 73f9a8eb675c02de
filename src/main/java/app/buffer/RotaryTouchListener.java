/*
 * Turns drags on a round control into a value from 0 to PanelController.MAXIMUM, using the change
 * in the touch angle about the view's centre. When getMode is not 1, it acts only in the "manual"
 * touch mode: it edits the manual value and opens or closes the panel on down and up. Otherwise it
 * edits the main value, tracks vertical speed, and on release starts a SpinAnimation that keeps
 * turning. Each move posts ManualUpdateRunnable or TouchUpdateRunnable to the panel's handler.
 * SpinAnimation reads centerX, centerY and active from this object.
 */
package app.buffer;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

// 로터리 터치 리스너
public class RotaryTouchListener implements View.OnTouchListener {
	public final PanelController panel;
	/**
	 * Cleared on ACTION_DOWN so a running SpinAnimation cancels on its next frame; set again just
	 * before a new spin starts.
	 */
	public boolean active;
	public Animation animation;
	public long lastTime;
	/**
	 * Vertical speed in px/s; 0 means no spin on release.
	 */
	public float velocity;
	public float centerX;
	public float centerY;
	public float startAngle;
	/**
	 * Reference angle that value corresponds to; each move measures its turn from here, and
	 * clamping rebases it.
	 */
	public float angle;
	public float touchX;
	public float touchY;
	public int value;
	public float lastX;
	public float lastY;
	
	public RotaryTouchListener(PanelController xpanel) {
		super();
		panel = xpanel;
		value = 0;
		active = true;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		if(!PanelController.getMode(panel).equals(1)) {
		
			if(PanelController.getTouchMode(panel).equals("manual")) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					centerX = view.getWidth() / 2.0f;
					centerY = view.getHeight() / 2.0f;
					touchX = event.getX(); touchY = event.getY();
					value = PanelController.getManualValue(panel);
					// acos of dy over distance gives the angle from the downward vertical, 0 to pi
					// radians, so points mirrored left and right of centre give the same angle. A
					// touch exactly at the centre gives 0/0 and NaN.
					startAngle = angle = (float)Math.acos((touchY - centerY)/Math.sqrt( Math.pow(touchX - centerX, 2) + Math.pow(touchY - centerY, 2)));
					PanelController.refreshManual(panel);
					// Opens the panel only in state 1, or in state 2 when unlocked, and only while
					// getSubState is 0. ACTION_UP closes it under the same test.
					if((PanelController.getPanelState(panel).equals(1) || (!panel.locked && PanelController.getPanelState(panel).equals(2))) &&
							PanelController.getSubState(panel).equals(0)) {
						panel.openPanel();
					}
				} else {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						if(!panel.locked) PanelController.finishManual(panel);
						if((PanelController.getPanelState(panel).equals(1) || (!panel.locked && PanelController.getPanelState(panel).equals(2))) &&
								PanelController.getSubState(panel).equals(0)) {
							panel.closePanel();
						}
					} else {
						if(event.getAction() == MotionEvent.ACTION_MOVE) {
							float moveX = event.getX(); float moveY = event.getY();
							float moveAngle = (float)Math.acos((moveY - centerY)/Math.sqrt( Math.pow(moveX - centerX, 2) + Math.pow(moveY - centerY, 2)));
							float degrees = (float)Math.toDegrees(moveAngle - angle);
							// The turn is converted to steps and scaled by MAXIMUM. With
							// getDegreesPerStep at 90, a 45 degree turn adds 0.5 times MAXIMUM to
							// the reference value.
							float steps = degrees / PanelController.getDegreesPerStep(panel);
							int newValue = value + Math.round(steps * PanelController.MAXIMUM);
							PanelController.setManualValue(panel, newValue);
							// At a limit the reference value and angle are rebased, so turning
							// back changes the value at once instead of first unwinding the
							// overshoot.
							if(PanelController.getManualValue(panel) > PanelController.MAXIMUM) {
								PanelController.setManualValue(panel, PanelController.MAXIMUM);
								value = PanelController.MAXIMUM;
								angle = moveAngle;
							} else {
								if(PanelController.getManualValue(panel) < 0) {
									PanelController.setManualValue(panel, 0);
									value = 0;
									angle = moveAngle;
								}
							}
							PanelController.refreshManual(panel);
							if(PanelController.getHandler(panel) != null) {
								try {
									PanelController.getHandler(panel).post(new ManualUpdateRunnable(this));
								} catch(Exception whatever) {
									whatever.printStackTrace();
								}
							}
						}
					}
				}
				// In manual mode every event is consumed; other touch modes return false and let
				// it pass.
				return true;
			} else {
				return false;
			}
		} else {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				active = false;
				velocity = 0.0f;
				centerX = view.getWidth() / 2.0f;
				centerY = view.getHeight() / 2.0f;
				// lastX and lastY seed the speed tracking and the point from which a spin starts.
				touchX = lastX = event.getX(); touchY = lastY = event.getY();
				value = PanelController.getValue(panel);
				startAngle = angle = (float)Math.acos((touchY - centerY)/Math.sqrt( Math.pow(touchX - centerX, 2) + Math.pow(touchY - centerY, 2)));
				PanelController.updateDisplay(panel);
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// A spin starts only if the last moves left a non-zero speed.
					if(Math.abs(velocity) > 0.0f) {
						active = true;
						
						// The spin gets the last touch point, the speed as its range, and the
						// current reference angle and value, so it continues from where the finger
						// left off.
						animation = new SpinAnimation(this, lastX, lastY, velocity, startAngle, angle, value);
						animation.setDuration(2000);
						PanelController.getRotaryView(panel).startAnimation(animation);
						
					}
					if(!panel.locked) PanelController.finishRotary(panel);
				} else {
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						float moveX = event.getX(); float moveY = event.getY();
						// 세로 이동 속도 (초당 픽셀)
						float newVelocity = ((moveY - lastY) / (float)(System.nanoTime() - lastTime)) * 1000000000;
						// Moves slower than 99 px/s reset the speed, and so does a change of
						// direction. Same-direction moves average with the previous speed: 400
						// then 600 gives 500.
						if(Math.abs(newVelocity) > 99.0f) {
							if(velocity != 0.0f) {
								if(velocity / newVelocity > 0.0f) {
									velocity = (newVelocity + velocity) / 2.0f;
								} else {
									velocity = 0.0f;
								}
							} else {
								velocity = newVelocity;
							}
						} else {
							velocity = 0.0f;
						}
						
						// The timestamp is taken after the speed is computed, so the next move
						// measures the interval since this one.
						lastTime = System.nanoTime();
						lastY = moveY;
						lastX = moveX;
						
						float moveAngle = (float)Math.acos((moveY - centerY)/Math.sqrt( Math.pow(moveX - centerX, 2) + Math.pow(moveY - centerY, 2)));
						float degrees = (float)Math.toDegrees(moveAngle - angle);
						float steps = degrees / PanelController.getDegreesPerStep(panel);
						int newValue = value + Math.round(steps * PanelController.MAXIMUM);
						PanelController.setValue(panel, newValue);

						if(PanelController.getValue(panel) > PanelController.MAXIMUM) {
							PanelController.setValue(panel, PanelController.MAXIMUM);
							value = PanelController.MAXIMUM;
							angle = moveAngle;
							// Reaching a limit also drops the speed, so releasing there starts no
							// spin.
							velocity = 0.0f;
						} else {
							if(PanelController.getValue(panel) < 0) {
								PanelController.setValue(panel, 0);
								value = 0;
								angle = moveAngle;
								velocity = 0.0f;
							}
						}
						
						PanelController.updateDisplay(panel);
												
						if(PanelController.getHandler(panel) != null) {
							try {
								PanelController.getHandler(panel).post(new TouchUpdateRunnable(this));
							} catch(Exception whatever) {
								whatever.printStackTrace();
							}
						}
					}
				}
			}
			return true;
		}
	}
}
