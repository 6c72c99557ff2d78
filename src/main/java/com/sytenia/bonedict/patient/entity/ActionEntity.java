/*
 * Describes one exercise action in a plan and turns its integer type into per-action settings:
 * unit, target and threshold values, wait and chart times, an order byte, a code, and scores.
 * Nearly every method switches on type, so type must hold one of the constants before these
 * methods are called, and eCount feeds several results. setTargetCount depends on getUnit, and
 * getStarTraceValue and the single-value getFinalScore depend on getTargetValue. The list-based
 * getFinalScore sorts values into perfect and good counts and passes them to the two-count
 * overload.
 */
package com.sytenia.bonedict.patient.entity;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ActionEntity implements Serializable {
	public static final int SHOUFAYAZHI = 1;
	public static final int CHUANGBIANCHUITUI = 2;
	public static final int ZUOWEIBAOXI = 3;
	public static final int FUWOWANTUI = 5;
	public static final int ZUOYIZIHUIWAN = 6;
	public static final int FUZHUWANTUI = 7;
	public static final int SHENZHICELIANG = 8;
	public static final int CEWOTAITUI = 9;
	public static final int ZUOWEITAITUI = 10;
	public static final int PINGTANGTAITUI = 11;
	public static final int HUODONGHUAIGUANJIE = 12;
	public static final int HUODONGBINGU = 13;
	public static final int ZHUXINGQIXINGZOU = 14;
	public static final int DATUIJIROULIANXI = 15;
	public static final int ZHANLIWAIZHANTUI = 16;
	public static final int ZHANLIQIANSHENTUI = 17;
	public static final int ZHANLIHOUSHENTUI = 18;
	public static final int SHENXIKANGZU = 19;
	public static final int BANZUN = 20;
	public static final int ZHUDONGQUXI = 21;
	public static final int SHENXIXUNLIAN = 22;

	/**
	 * Value 4 fills the gap in the sequence above, and no two type constants share a value.
	 */
	public static final int HUAYIQUXI = 4;
	
	/**
	 * Target returned by getTargetValue for CEWOTAITUI, ZUOWEITAITUI and PINGTANGTAITUI.
	 */
	public static final int VALUE_DEFAULT_TARGET_HEIGHT = 30;
	public String id;
	public int eCount;
	public int gCount;
	public int targetCount;
	public int finishedCount;
	public int unFinishedCount;
	public int finishedSeconds;
	public String name;
	public String pic;
	public String gid;
	public int type;
	public int value = -1;

	public String doctorName;
	public String pGid;
	public String tGid;
	public String planLeg = "1";

	public String teamId;

	public int whichLeg;

	/**
	 * Angle and minute units take gCount alone as the target, and every other unit multiplies the
	 * two counts, so eCount 10 with gCount 3 gives 30, while an angle-unit action with gCount 3
	 * gets 3.
	 */
	public void setTargetCount() {
		// getUnit reads the same string resources, so these equality checks match exactly for the
		// angle and minute types.
		if (!getUnit().equals(StringUtils.getResourceString(R.string.unit_angle)) && !getUnit().equals(StringUtils.getResourceString(R.string.unit_minute))) {
			targetCount = eCount * gCount;
		} else {
			targetCount = gCount;
		}
	}

	/**
	 * Gives a fixed target for most listed types and eCount for three of them; unlisted types such
	 * as SHOUFAYAZHI or CHUANGBIANCHUITUI return 0.
	 */
	public int getTargetValue() {
		int targetValue = 0;
		switch (type) {
		case SHENZHICELIANG:
		case SHENXIKANGZU:
		case SHENXIXUNLIAN:
			targetValue = 5;
			break;
		case CEWOTAITUI:
		case ZUOWEITAITUI:
		case PINGTANGTAITUI:
			targetValue = VALUE_DEFAULT_TARGET_HEIGHT;
			break;
		case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			targetValue = this.eCount;
			break;
		case ZHANLIWAIZHANTUI:
		case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
			targetValue = 35;
			break;
		case BANZUN:
			targetValue = 45;
			break;
		case ZHUDONGQUXI:
			targetValue = 120;
			break;
		}
		return targetValue;
	}

	/**
	 * BANZUN yields 45 - 10 = 35 and the three ZHANLI types yield 35 - 10 = 25; cases that only
	 * break, and every unlisted type, return 0.
	 */
	public int getStarTraceValue() {
		int value = 0;
		switch (type) {
		case SHENXIKANGZU:
			value = 5;
			break;
		case CEWOTAITUI:
		case ZUOWEITAITUI:
		case PINGTANGTAITUI:
			value = 20;
			break;
		case BANZUN:
		case ZHANLIWAIZHANTUI:
		case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
			value = getTargetValue() - 10;
			break;
		case CHUANGBIANCHUITUI:
		case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			break;
		case SHENZHICELIANG:
			value = 180;
			break;
        case ZHUDONGQUXI:
            break;
        }
		return value;
	}

	/**
	 * The default branch gives the time unit, so any type not listed, including an unknown value,
	 * uses it.
	 */
	public String getUnit() {
		String unit;
		switch (type) {
		case SHENZHICELIANG:
		case FUWOWANTUI:
		case ZUOWEIBAOXI:
		case HUAYIQUXI:
			unit = StringUtils.getResourceString(R.string.unit_angle);
			break;
		case ZHUXINGQIXINGZOU:
			unit = StringUtils.getResourceString(R.string.unit_meter);
			break;
		case ZHUDONGQUXI:
		case SHENXIXUNLIAN:
			unit = StringUtils.getResourceString(R.string.unit_minute);
			break;
		default:
			unit = StringUtils.getResourceString(R.string.unit_time);
			break;
		}
		return unit;
	}

	/**
	 * Returns a numeric code per group of types; BANZUN shares 1101 with the ZHANLI types and
	 * SHENXIKANGZU, and unlisted types get 3000.
	 */
	public int getActionSkipType() {
		int actionSkipType;
		switch (type) {
		case CEWOTAITUI:
        case ZUOWEITAITUI:
        case PINGTANGTAITUI:
			actionSkipType = 1200;
			break;
        case ZHANLIWAIZHANTUI:
		case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
		case SHENXIKANGZU:
			actionSkipType = 1101;
			break;
        case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			actionSkipType = 1100;
			break;
        case BANZUN:
			actionSkipType = 1101;
			break;
        case ZHUDONGQUXI:
		case SHENXIXUNLIAN:
			actionSkipType = 1102;
			break;
        case SHENZHICELIANG:
			actionSkipType = 2000;
			break;
        default:
			actionSkipType = 3000;
		}
		return actionSkipType;
	}

	/**
	 * Most types map to a fixed byte, but CEWOTAITUI depends on the signed-in user's saved plan
	 * leg: "1" gives 3, any other value gives 4, and 3 is used when nobody is signed in.
	 */
	public byte getActionOrder() {
		byte order;
		switch (type) {
		case SHENZHICELIANG:
		case SHENXIXUNLIAN:
		case ZUOWEIBAOXI:
		case SHENXIKANGZU:
			order = 7;
			break;
		case HUAYIQUXI:
			order = 8;
			break;
		case FUWOWANTUI:
			order = 9;
			break;
		case CEWOTAITUI:
			if (AuthManager.getInstance().isAuthenticated()) {
				String userId = AuthManager.getInstance().getAccessToken().getUserId();
				// The preference key is per user, built from a fixed prefix followed by the user
				// id.
				String leg = SPUtils.getString("sp_key_flag_plan_leg" + userId);
				order = leg.equals("1") ? (byte) 3 : (byte) 4;
			} else {
				order = 3;
			}

			break;
		case ZUOWEITAITUI:
		case PINGTANGTAITUI:
			order = 6;
			break;
		case ZHANLIWAIZHANTUI:
			order = 11;
			break;
		case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
			order = 7;
			break;
        case BANZUN:
        case ZHUDONGQUXI:
            order = 7;
            break;
        case CHUANGBIANCHUITUI:
        default:
			order = 0;
			break;
		}
		return order;
	}

	/**
	 * ZHUDONGQUXI and SHENXIXUNLIAN scale with eCount, so eCount 3 gives 180; unlisted types give
	 * 0.
	 */
	public int getTimeForWait() {
		int time;
		switch (type) {
		case SHENZHICELIANG:
			time = 10;
			break;
        case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			time = 120;
			break;
        case CEWOTAITUI:
        case ZUOWEITAITUI:
        case PINGTANGTAITUI:
        case ZHANLIWAIZHANTUI:
        case ZHANLIQIANSHENTUI:
        case ZHANLIHOUSHENTUI:
        case SHENXIKANGZU:
        case BANZUN:
			time = 20;
			break;
        case ZHUDONGQUXI:
        case SHENXIXUNLIAN:
			time = eCount * 60;
			break;
        default:
			time = 0;
			break;
        }
		return time;
	}
	
	/**
	 * Uses the same eCount scaling as getTimeForWait, but every other type, including the group
	 * that waits 20, gets 10 here.
	 */
	public int getTimeForDrawChart() {
		int time;
		switch (type) {
        case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			time = 120;
			break;
        case ZHUDONGQUXI:
		case SHENXIXUNLIAN:
			time = eCount * 60;
			break;
        default:
			time = 10;
			break;
        }
		return time;
	}
	
	/**
	 * True for exactly the three types whose target in getTargetValue is eCount.
	 */
	public boolean isStopTraceAfterReachToTarget() {
		boolean isStop = false;
		switch (type) {
        case ZUOWEIBAOXI:
		case HUAYIQUXI:
		case FUWOWANTUI:
			isStop = true;
			break;
        }
		return isStop;
	}
	

	/**
	 * Maps an input value per type, for example BANZUN 60 gives |60-90|*2 = 60, ZHUDONGQUXI 150
	 * gives |180-150|*2 = 60, ZHANLIQIANSHENTUI 120 gives 30 and SHENXIKANGZU 170 gives 10;
	 * unlisted types return the input unchanged.
	 */
	public int getFinalTraceValue(int value) {
		int finalTraceValue = value;
		switch (type) {
		case ZHANLIWAIZHANTUI:
		case FUWOWANTUI:
			// Values above 180 are mirrored, so 200 becomes 160, while 180 and below pass through.
			if (value > 180) {
                value = 360 - value;
            }
			finalTraceValue = value;
			break;
		case BANZUN:
			finalTraceValue = Math.abs(value - 90) * 2;
			break;
		case ZHUDONGQUXI:
		case HUAYIQUXI:
		case ZUOWEIBAOXI:
			finalTraceValue = Math.abs(180 - value);
			finalTraceValue *= 2;
			break;
		case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
			finalTraceValue = Math.abs(value - 90);
			break;
        case SHENXIKANGZU:
		case SHENXIXUNLIAN:
			finalTraceValue = Math.abs(180 - value);
			break;
        case SHENZHICELIANG:
			finalTraceValue = Math.abs(180 - value);
			finalTraceValue *= 2;
			break;
        default:
			break;
        }

		return finalTraceValue;
	}

	/**
	 * Bands maxValue by its distance below the target: with target 35, the cut points are -15, 5,
	 * 20 and 35, so 3 scores 40, 25 scores 80 and 35 scores 100; a type with target 0 scores 100
	 * for any non-negative value.
	 */
	public int getFinalScore(int maxValue) {
		int score = 0;
		int targetValue = getTargetValue();
		if (maxValue < targetValue - 50) {
            score = 10;
        } else if (maxValue < targetValue - 30) {
            score = 40;
        } else if (maxValue < targetValue - 15) {
            score = 60;
        } else if (maxValue < targetValue) {
            score = 80;
        } else {
            score = 100;
        }

		if (score > 100) {
            score = 100;
        }
		return score;
	}

	/**
	 * The score is 20 plus 2 per perfect and 1.5 per good, rounded and capped at 100, so 10
	 * perfect and 5 good give 20+20+8 = 48, and 40 perfect alone reaches 100.
	 */
	public int getFinalScore(int perfectNum, int goodNum) {
		int score = (int) (20 + 2 * perfectNum + Math.round(1.5 * goodNum));
		if (score > 100) {
            score = 100;
        }
		return score;
	}

	/**
	 * Types other than the three ZHANLI types, SHENXIKANGZU and BANZUN leave both counts at zero
	 * and score 20, as does an empty list.
	 */
	public int getFinalScore(ArrayList<Integer> values) {
		int perfectNum = 0, goodNum = 0;
		switch (type) {
		case ZHANLIWAIZHANTUI:
        case ZHANLIQIANSHENTUI:
		case ZHANLIHOUSHENTUI:
			for (int value : values) {
				// 40 to 60 inclusive counts as perfect and 30 to 39 as good; anything else counts
				// as neither.
				if (value >= 40 && value <= 60) {
                    perfectNum++;
                } else if (value >= 30 && value < 40) {
                    goodNum++;
                }
			}
			break;
		case SHENXIKANGZU:
			for (int value : values) {
				// 1 to 5 counts as perfect and 6 to 15 as good, while 0 and negatives count as
				// neither.
				if (value > 0 && value <= 5) {
                    perfectNum++;
                } else if (value > 5 && value <= 15) {
                    goodNum++;
                }
			}
			break;
		case BANZUN:
			for (int value : values) {
				// For these ints, 45 to 49 counts as perfect, and 35 to 44 or 50 to 60 counts as
				// good.
				if (value >= 45 && value < 50) {
                    perfectNum++;
                } else if (value >= 35 && value < 45 || value >= 50 && value <= 60) {
                    goodNum++;
                }
			}
			break;
		}
		return getFinalScore(perfectNum, goodNum);
	}
}
