// The app's native library faceaiapp: puts one face onto another with OpenCV.
// Pictures are RGBA CV_8UC4 Mats, point lists are MatOfPoint2f (CV_32FC2, N x 1).
#include <jni.h>
#include <vector>
#include <opencv2/imgproc.hpp>
#include <opencv2/calib3d.hpp>

using namespace cv;

static std::vector<Point2f> points(const Mat &m, int from, int count) {
    std::vector<Point2f> all(m.begin<Point2f>(), m.end<Point2f>());
    return std::vector<Point2f>(all.begin() + from, all.begin() + from + count);
}

// Warps `face` by the similarity taking facePts to dstPts and blends it into dst inside the
// feathered convex hull of dstPts. Only the hull's neighbourhood, clipped to dst, is touched.
static void putFace(const Mat &face, const std::vector<Point2f> &facePts, Mat &dst,
                    const std::vector<Point2f> &dstPts) {
    Mat m = estimateAffinePartial2D(facePts, dstPts);
    if (m.empty()) return;
    std::vector<Point> hull;
    convexHull(std::vector<Point>(dstPts.begin(), dstPts.end()), hull);
    Rect hullBox = boundingRect(hull);
    int pad = std::max(2, hullBox.width / 8);
    Rect box = Rect(hullBox.x - pad, hullBox.y - pad, hullBox.width + 2 * pad, hullBox.height + 2 * pad)
               & Rect(0, 0, dst.cols, dst.rows);
    if (box.empty()) return;

    m.at<double>(0, 2) -= box.x;
    m.at<double>(1, 2) -= box.y;
    Mat warped;
    warpAffine(face, warped, m, box.size(), INTER_LINEAR, BORDER_REPLICATE);
    for (Point &p : hull) p -= box.tl();
    Mat mask = Mat::zeros(box.size(), CV_8U);
    fillConvexPoly(mask, hull, Scalar(255));
    int k = pad | 1;
    GaussianBlur(mask, mask, Size(k, k), 0);

    Mat roi = dst(box);
    for (int y = 0; y < box.height; y++) {
        Vec4b *d = roi.ptr<Vec4b>(y);
        const Vec4b *w = warped.ptr<Vec4b>(y);
        const uchar *a = mask.ptr<uchar>(y);
        for (int x = 0; x < box.width; x++)
            for (int c = 0; c < 3; c++)
                d[x][c] = saturate_cast<uchar>((d[x][c] * (255 - a[x]) + w[x][c] * a[x]) / 255.f);
    }
}

// target: the user's face picture, source: a frame; out: the source with the target's face on it.
extern "C" JNIEXPORT void JNICALL Java_com_privenex_faceswap_IFaceSwapper_deepFake(
        JNIEnv *, jclass, jlong targetAddr, jlong sourceAddr, jlong outAddr, jlong targetPtsAddr, jlong sourcePtsAddr) {
    Mat &target = *(Mat *) targetAddr, &source = *(Mat *) sourceAddr, &out = *(Mat *) outAddr;
    Mat &targetPts = *(Mat *) targetPtsAddr, &sourcePts = *(Mat *) sourcePtsAddr;
    source.copyTo(out);
    putFace(target, points(targetPts, 0, (int) targetPts.total()), out, points(sourcePts, 0, (int) sourcePts.total()));
}

// merged: target left, source right; points: 11 feature points of the target, then 11 of the source.
// Puts the target's face onto the source's face in place (the face rectangles are not needed).
extern "C" JNIEXPORT void JNICALL Java_com_privenex_faceswap_IFaceSwapper_swapFaces(
        JNIEnv *, jclass, jlong mergedAddr, jlong, jlong pointsAddr) {
    Mat &merged = *(Mat *) mergedAddr, &pts = *(Mat *) pointsAddr;
    putFace(merged, points(pts, 0, 11), merged, points(pts, 11, 11));
}
