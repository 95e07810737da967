package ralrarex.android.interp;

import ralrarex.android.math.MathUtil;

/**
 * 보간 및 이징(easing) 곡선 계산 유틸리티.
 * 애니메이션 재생 중 중간 값을 계산하여 부드러운 움직임을 만든다.
 */
public class Interpolator {

    /**
     * 사인 가중 이징 보간. 경과 시간이 음수면 시작값, duration 이상이면 끝값을 반환하고,
     * 결과는 시작~끝 범위로 잘라(clamp) 반환한다.
     */
    public static float interpolateFloat(float fromVal, float toVal,
            float duration, float elapsed, float easeParam) {
        if (elapsed < 0.0f) {
            return fromVal;
        }
        // This also covers a duration of zero or less: any non-negative elapsed returns toVal, so
        // the division below never divides by zero.
        if (elapsed >= duration) return toVal;

        // t lies in [0,1), and the sine argument below reduces to 180*t degrees. The added weight
        // scales with easeParam/314.16, so easeParam 100 adds about 0.318 times the sine term.
        float t = elapsed / duration;
        // 이징을 위해 사인파 가중치를 적용
        float eased = t + MathUtil.sinDegrees(3.1415927f * t * 180.0f / 3.1415927f)
                * (easeParam / 314.15927f);
        float result = fromVal + (toVal - fromVal) * eased;

        // 시작~끝 범위를 벗어나지 않게 자른다
        if (fromVal < toVal) {
            if (result < fromVal) result = fromVal;
            if (result > toVal) return toVal;
        } else {
            if (result > fromVal) result = fromVal;
            if (result < toVal) return toVal;
        }
        return result;
    }

    /** 정수판 이징 보간. */
    public static int interpolateInt(int fromVal, int toVal,
            int duration, int elapsed, int easeParam) {
        if (elapsed < 0) {
            return fromVal;
        }
        // A duration of zero or less returns toVal for any non-negative elapsed.
        if (elapsed < duration) {
            float t = (float) elapsed / (float) duration;
            float eased = t + MathUtil.sinDegrees(3.1415927f * t * 180.0f / 3.1415927f)
                    * (easeParam / 314.15927f);
            // The cast truncates toward zero before clamping.
            int result = (int)(fromVal + (toVal - fromVal) * eased);

            // 시작~끝 범위를 벗어나지 않게 자른다
            if (fromVal < toVal) {
                if (result < fromVal) result = fromVal;
                if (result > toVal) return toVal;
            } else {
                if (result > fromVal) result = fromVal;
                if (result < toVal) return toVal;
            }
            return result;
        }
        return toVal;
    }

    /**
     * 2차 베지에 곡선(Quadratic Bezier curve) 위의 한 점을 계산한다.
     * 고정 소수점 t는 0.0 ~ 1.0 범위를 나타낸다 (예: 2048은 0.5).
     */
    public static int[] bezierPoint(long p0x, long p0y,
            long p1x, long p1y, long p2x, long p2y, int t, int[] outMount) {
        // A passed array is reused and must hold at least two ints.
        if (outMount == null) {
            outMount = new int[2];
        }
        // 4096 stands for 1.0, so each product carries 4096 squared and is divided by 16777216.
        // Example: p0x=0, p1x=100, p2x=0, t=2048 gives 2*100*2048*2048/16777216 = 50. A t outside
        // 0..4096 is not clamped.
        long oneMinusT = 4096 - t;
        long yVal = oneMinusT * p0y * oneMinusT + 2L * p1y * (long) t * oneMinusT
                + (long) t * p2y * (long) t;
        outMount[0] = (int)((oneMinusT * p0x * oneMinusT
                + 2 * p1x * t * oneMinusT + t * p2x * t) / 16777216L);
        outMount[1] = (int)(yVal / 16777216L);
        return outMount;
    }
}
