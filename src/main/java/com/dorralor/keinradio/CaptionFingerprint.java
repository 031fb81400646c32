/*
 * Turns 100 ms blocks of 16 kHz audio into six band levels, then slides a sequence of such frames
 * (the template) along a longer reference sequence to find where it fits best. feature does the
 * per-frame FFT and level normalisation. match mean-centres both sides and scores every offset by
 * normalised correlation. It accepts only a high peak that is clearly ahead of any other, and
 * reports where that peak ends, in seconds.
 */
package com.dorralor.keinradio;

/**
 * Compact spectral-shape matcher for the station's captured caption pulse.
 * The mean band level is removed frame-by-frame before matching so absolute device
 * loudness cannot dominate the score.
 */
final class CaptionFingerprint {
  /**
   * score is the accepted correlation; margin is its lead over the best score more than six frames
   * away; time is the end of the matched span in seconds.
   */
  static final class Match {
    final double score, margin, time;
    Match(double score, double margin, double time) {
      this.score = score; this.margin = margin; this.time = time;
    }
  }

  /**
   * FRAME is 100 ms at 16 kHz. N is the next power of two, so each frame is zero-padded from 1600
   * to 2048 samples before the radix-2 FFT.
   */
  private static final int FRAME = 1600, N = 2048;
  private static final int[][] BANDS = {{100,250},{250,500},{500,1000},
      {1000,2000},{2000,4000},{4000,7000}};

  static double[] feature(float[] pcm) {
    if (pcm.length != FRAME) throw new IllegalArgumentException("100ms at 16kHz required");
    double[] real = new double[N], imag = new double[N];
    // Hann window over the 1600 real samples; indices 1600 to 2047 stay zero.
    for (int i = 0; i < pcm.length; i++)
      real[i] = pcm[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (pcm.length - 1)));
    // In-place bit-reversal reordering, then iterative butterflies; afterwards real and imag hold
    // the 2048-point spectrum.
    for (int i=1, j=0; i < N; i++) {
      for (int bit=N>>1; ((j^=bit) & bit)==0; bit>>=1) {}
      if (i < j) { double t=real[i]; real[i]=real[j]; real[j]=t; }
    }
    for (int len=2; len<=N; len<<=1) {
      double ang = -2*Math.PI/len, wr=Math.cos(ang), wi=Math.sin(ang);
      for (int i=0; i<N; i+=len) {
        double cr=1, ci=0;
        for (int k=0; k<len/2; k++) {
          int a=i+k, b=a+len/2;
          double tr=real[b]*cr-imag[b]*ci, ti=real[b]*ci+imag[b]*cr;
          real[b]=real[a]-tr; imag[b]=imag[a]-ti; real[a]+=tr; imag[a]+=ti;
          double next=cr*wr-ci*wi; ci=cr*wi+ci*wr; cr=next;
        }
      }
    }
    double[] band = new double[BANDS.length];
    double mean = 0;
    for (int b=0; b<BANDS.length; b++) {
      // The bin index is ceil(Hz * 2048 / 16000), so 100-250 Hz covers bins 13 to 31 and 4000-7000
      // Hz covers bins 512 to 895.
      int start = (int)Math.ceil(BANDS[b][0] * N / 16000.0);
      int end = (int)Math.ceil(BANDS[b][1] * N / 16000.0);
      double energy = 0;
      for (int k=start; k<end; k++) energy += real[k]*real[k] + imag[k]*imag[k];
      band[b] = 10 * Math.log10(Math.max(energy / (end-start), 1e-12));
      mean += band[b] / BANDS.length;
    }
    // After this the six values sum to zero, so a gain change, which shifts every unfloored band
    // by the same dB, cancels out.
    for (int b=0; b<band.length; b++) band[b] -= mean;
    return band;
  }

  static Match match(double[][] reference, double[][] template) {
    int m = template.length;
    // Needs at least 32 template frames (3.2 s) and a reference at least as long.
    if (m < 32 || reference.length < m) return null;
    double[] mean = new double[BANDS.length];
    for (double[] row : template) for (int b=0; b<BANDS.length; b++) mean[b] += row[b] / m;
    double[][] t = new double[m][BANDS.length];
    double tss = 0;
    for (int i=0; i<m; i++) for (int b=0; b<BANDS.length; b++) {
      t[i][b] = template[i][b] - mean[b];
      tss += t[i][b] * t[i][b];
    }
    if (tss < m * BANDS.length * 1.5) return null;  // a flat/synthetic template is not a pulse
    // Per-band prefix sums give each window's band mean in constant time as prefix[b][lag+m] -
    // prefix[b][lag].
    double[][] prefix = new double[BANDS.length][reference.length + 1];
    for (int i=0; i<reference.length; i++) for (int b=0; b<BANDS.length; b++) prefix[b][i+1] = prefix[b][i] + reference[i][b];
    double[] scores = new double[reference.length - m + 1];
    int best=-1; double first=-2;
    // Each lag gets the cosine between the centred template and the window centred by its own band
    // means, a value in [-1, 1]. The strict > keeps the earliest lag on ties.
    for (int lag=0; lag<scores.length; lag++) {
      double dot=0, lss=0;
      double[] off = new double[BANDS.length];
      for (int b=0; b<BANDS.length; b++) off[b] = (prefix[b][lag+m] - prefix[b][lag]) / m;
      for (int i=0; i<m; i++) for (int b=0; b<BANDS.length; b++) {
        double x = reference[lag+i][b] - off[b];
        dot += t[i][b] * x; lss += x*x;
      }
      // Segments with too little spectral variation are never scored as a match.
      double s = lss > m * BANDS.length * 1.5 ? dot / Math.sqrt(lss * tss) : -2;
      scores[lag] = s;
      if (s > first) { first = s; best = lag; }
    }
    // The runner-up ignores lags within six frames (0.6 s) of the peak, since neighbouring offsets
    // of one pulse score alike. If every lag is that close, second stays -2.
    double second = -2;
    for (int lag=0; lag<scores.length; lag++)
      if (Math.abs(lag-best) > 6) second = Math.max(second, scores[lag]);
    if (first < .72 || first - second < .055) return null;
    // time is the centre of the window's last frame: best 10 with m 32 gives (10 + 31) * 0.1 +
    // 0.05 = 4.15 s.
    return new Match(first, first - second, (best+m-1) * .1 + .05);
  }
}
