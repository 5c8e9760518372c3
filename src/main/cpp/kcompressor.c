/*
 * libkcompressor: the transcoder behind com.vallavel.kcompressor.NativeCompressor, on FFmpeg.
 * It reads a video from one descriptor, re-encodes its video (scaled to a target short side, with
 * the source's display rotation kept), copies, re-encodes or drops its audio, and writes an MP4 to
 * another descriptor, reporting progress to a Java callback on the calling thread.
 */
#include <jni.h>

#include <errno.h>
#include <math.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/display.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* What compressFd returns; 0 is success. */
enum {
    ERR_OPEN_INPUT = 1,
    ERR_NO_VIDEO = 2,
    ERR_DECODER = 3,
    ERR_ENCODER = 4,
    ERR_OUTPUT = 5,
    ERR_TRANSCODE = 6,
    ERR_CANCELED = 7
};

static atomic_int cancel_requested;

typedef struct {
    JNIEnv *env;
    jobject callback;
    jmethodID on_progress;
    int percent;

    int in_fd;
    int out_fd;
    AVIOContext *in_pb;
    AVIOContext *out_pb;
    AVFormatContext *ic;
    AVFormatContext *oc;
    AVStream *vin;
    AVStream *ain;
    AVStream *vout;
    AVStream *aout;
    AVCodecContext *vdec;
    AVCodecContext *venc;
    AVCodecContext *adec;
    AVCodecContext *aenc;
    struct SwsContext *sws;
    SwrContext *swr;
    AVAudioFifo *fifo;
    AVFrame *frame;
    AVFrame *scaled;
    AVFrame *aframe;
    AVPacket *pkt;
    AVPacket *opkt;
    int64_t audio_samples;
} Job;

static void report(Job *j, int percent, const char *stage) {
    JNIEnv *env = j->env;
    jstring text = (*env)->NewStringUTF(env, stage);
    (*env)->CallVoidMethod(env, j->callback, j->on_progress, percent, text);
    (*env)->DeleteLocalRef(env, text);
}

static int fd_read(void *opaque, uint8_t *buf, int size) {
    ssize_t n = read(*(int *) opaque, buf, size);
    if (n < 0) return AVERROR(errno);
    return n == 0 ? AVERROR_EOF : (int) n;
}

static int fd_write(void *opaque, uint8_t *buf, int size) {
    int done = 0;
    while (done < size) {
        ssize_t n = write(*(int *) opaque, buf + done, size - done);
        if (n < 0) return AVERROR(errno);
        done += (int) n;
    }
    return size;
}

static int64_t fd_seek(void *opaque, int64_t offset, int whence) {
    int fd = *(int *) opaque;
    if (whence == AVSEEK_SIZE) {
        struct stat st;
        return fstat(fd, &st) < 0 ? AVERROR(errno) : st.st_size;
    }
    off_t pos = lseek(fd, offset, whence & ~AVSEEK_FORCE);
    return pos < 0 ? AVERROR(errno) : pos;
}

static AVIOContext *open_fd_io(int *fd, int writing) {
    const int size = 1 << 16;
    unsigned char *buffer = av_malloc(size);
    if (!buffer) return NULL;
    return avio_alloc_context(buffer, size, writing, fd,
                              writing ? NULL : fd_read, writing ? fd_write : NULL, fd_seek);
}

static void close_fd_io(AVIOContext **pb) {
    if (!*pb) return;
    av_freep(&(*pb)->buffer);
    avio_context_free(pb);
}

static AVCodecContext *open_decoder(AVStream *st) {
    const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);
    AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!ctx) return NULL;
    ctx->pkt_timebase = st->time_base;
    if (avcodec_parameters_to_context(ctx, st->codecpar) < 0 || avcodec_open2(ctx, codec, NULL) < 0) {
        avcodec_free_context(&ctx);
    }
    return ctx;
}

/* Opens the encoder and adds its output stream. */
static AVStream *add_encoded_stream(Job *j, AVCodecContext *enc, const AVCodec *codec, AVDictionary **opts) {
    if (j->oc->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(enc, codec, opts) < 0) return NULL;
    AVStream *st = avformat_new_stream(j->oc, NULL);
    if (!st || avcodec_parameters_from_context(st->codecpar, enc) < 0) return NULL;
    st->time_base = enc->time_base;
    return st;
}

static int even(double value) {
    int v = (int) lrint(value / 2.0) * 2;
    return v < 2 ? 2 : v;
}

static int setup_video(Job *j, int target_short, int rotation, int crf, const char *encoder, const char *preset) {
    j->vdec = open_decoder(j->vin);
    if (!j->vdec) return ERR_DECODER;

    const AVCodec *codec = avcodec_find_encoder_by_name(encoder);
    j->venc = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!j->venc) return ERR_ENCODER;

    // The short side becomes target_short and the long side follows the aspect; 0 keeps the size.
    double w = j->vdec->width, h = j->vdec->height;
    if (target_short > 0) {
        double scale = target_short / (w < h ? w : h);
        w *= scale;
        h *= scale;
    }
    j->venc->width = even(w);
    j->venc->height = even(h);
    j->venc->pix_fmt = AV_PIX_FMT_YUV420P;
    j->venc->time_base = j->vin->time_base;
    j->venc->framerate = av_guess_frame_rate(j->ic, j->vin, NULL);
    j->venc->sample_aspect_ratio = j->vdec->sample_aspect_ratio;

    AVDictionary *opts = NULL;
    av_dict_set(&opts, "preset", preset, 0);
    av_dict_set_int(&opts, "crf", crf, 0);
    if (codec->id == AV_CODEC_ID_HEVC) av_dict_set(&opts, "x265-params", "log-level=error", 0);
    j->vout = add_encoded_stream(j, j->venc, codec, &opts);
    av_dict_free(&opts);
    if (!j->vout) return ERR_ENCODER;

    // Android reports the clockwise rotation; the display matrix holds the counterclockwise one.
    if (rotation != 0) {
        uint8_t *matrix = av_stream_new_side_data(j->vout, AV_PKT_DATA_DISPLAYMATRIX, 9 * sizeof(int32_t));
        if (!matrix) return ERR_OUTPUT;
        av_display_rotation_set((int32_t *) matrix, -rotation);
    }

    j->scaled = av_frame_alloc();
    if (!j->scaled) return ERR_ENCODER;
    j->scaled->format = j->venc->pix_fmt;
    j->scaled->width = j->venc->width;
    j->scaled->height = j->venc->height;
    return av_frame_get_buffer(j->scaled, 0) < 0 ? ERR_ENCODER : 0;
}

static int setup_audio(Job *j, const char *mode, int bitrate_kbps) {
    if (!j->ain || strcmp(mode, "mute") == 0) return 0;

    if (strcmp(mode, "copy") == 0) {
        j->aout = avformat_new_stream(j->oc, NULL);
        if (!j->aout || avcodec_parameters_copy(j->aout->codecpar, j->ain->codecpar) < 0) return ERR_OUTPUT;
        j->aout->codecpar->codec_tag = 0;
        j->aout->time_base = j->ain->time_base;
        return 0;
    }

    j->adec = open_decoder(j->ain);
    if (!j->adec) return ERR_DECODER;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    j->aenc = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!j->aenc) return ERR_ENCODER;
    j->aenc->sample_rate = j->adec->sample_rate;
    j->aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    j->aenc->bit_rate = bitrate_kbps * 1000LL;
    j->aenc->time_base = (AVRational) {1, j->adec->sample_rate};
    if (j->adec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_default(&j->adec->ch_layout, j->adec->ch_layout.nb_channels);
    }
    av_channel_layout_copy(&j->aenc->ch_layout, &j->adec->ch_layout);
    j->aout = add_encoded_stream(j, j->aenc, codec, NULL);
    if (!j->aout) return ERR_ENCODER;

    if (swr_alloc_set_opts2(&j->swr, &j->aenc->ch_layout, j->aenc->sample_fmt, j->aenc->sample_rate,
                            &j->adec->ch_layout, j->adec->sample_fmt, j->adec->sample_rate, 0, NULL) < 0
        || swr_init(j->swr) < 0) {
        return ERR_ENCODER;
    }
    j->fifo = av_audio_fifo_alloc(j->aenc->sample_fmt, j->aenc->ch_layout.nb_channels, j->aenc->frame_size);
    j->aframe = av_frame_alloc();
    return j->fifo && j->aframe ? 0 : ERR_ENCODER;
}

/* Sends one frame (NULL flushes) and writes every packet the encoder gives back. */
static int encode_write(Job *j, AVCodecContext *enc, AVStream *st, AVFrame *frame) {
    int ret = avcodec_send_frame(enc, frame);
    if (ret < 0) return ret;
    while ((ret = avcodec_receive_packet(enc, j->opkt)) >= 0) {
        av_packet_rescale_ts(j->opkt, enc->time_base, st->time_base);
        j->opkt->stream_index = st->index;
        ret = av_interleaved_write_frame(j->oc, j->opkt);
        if (ret < 0) return ret;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static void report_time(Job *j, int64_t pts) {
    if (pts == AV_NOPTS_VALUE || j->ic->duration <= 0) return;
    int64_t start = j->vin->start_time == AV_NOPTS_VALUE ? 0 : j->vin->start_time;
    int64_t elapsed = av_rescale_q(pts - start, j->vin->time_base, AV_TIME_BASE_Q);
    int percent = (int) (elapsed * 100 / j->ic->duration);
    if (percent > 99) percent = 99;
    if (percent <= j->percent) return;
    j->percent = percent;
    char stage[32];
    snprintf(stage, sizeof(stage), "encoding %d%%", percent);
    report(j, percent, stage);
}

/* Decodes a video packet (NULL drains the decoder), scales each frame and encodes it. */
static int video_packet(Job *j, AVPacket *pkt) {
    int ret = avcodec_send_packet(j->vdec, pkt);
    if (ret < 0 && ret != AVERROR_INVALIDDATA) return ret;
    while ((ret = avcodec_receive_frame(j->vdec, j->frame)) >= 0) {
        AVFrame *in = j->frame;
        j->sws = sws_getCachedContext(j->sws, in->width, in->height, in->format,
                                      j->scaled->width, j->scaled->height, j->scaled->format,
                                      SWS_BICUBIC, NULL, NULL, NULL);
        if (!j->sws || av_frame_make_writable(j->scaled) < 0) return AVERROR(ENOMEM);
        sws_scale(j->sws, (const uint8_t *const *) in->data, in->linesize, 0, in->height,
                  j->scaled->data, j->scaled->linesize);
        j->scaled->pts = in->best_effort_timestamp;
        av_frame_unref(in);
        report_time(j, j->scaled->pts);
        ret = encode_write(j, j->venc, j->vout, j->scaled);
        if (ret < 0) return ret;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Encodes whole AAC frames from the FIFO; when flushing, also the rest and the encoder's tail. */
static int drain_audio_fifo(Job *j, int flush) {
    int ret;
    int size;
    while ((size = av_audio_fifo_size(j->fifo)) >= j->aenc->frame_size || (flush && size > 0)) {
        AVFrame *f = j->aframe;
        f->nb_samples = size < j->aenc->frame_size ? size : j->aenc->frame_size;
        f->format = j->aenc->sample_fmt;
        f->sample_rate = j->aenc->sample_rate;
        av_channel_layout_copy(&f->ch_layout, &j->aenc->ch_layout);
        if ((ret = av_frame_get_buffer(f, 0)) < 0) return ret;
        av_audio_fifo_read(j->fifo, (void **) f->data, f->nb_samples);
        f->pts = j->audio_samples;
        j->audio_samples += f->nb_samples;
        ret = encode_write(j, j->aenc, j->aout, f);
        av_frame_unref(f);
        if (ret < 0) return ret;
    }
    return flush ? encode_write(j, j->aenc, j->aout, NULL) : 0;
}

/* Copies an audio packet, or decodes, resamples and re-encodes it (NULL flushes). */
static int audio_packet(Job *j, AVPacket *pkt) {
    if (!j->aenc) {
        if (!pkt) return 0;
        av_packet_rescale_ts(pkt, j->ain->time_base, j->aout->time_base);
        pkt->stream_index = j->aout->index;
        pkt->pos = -1;
        return av_interleaved_write_frame(j->oc, pkt);
    }
    int ret = avcodec_send_packet(j->adec, pkt);
    if (ret < 0 && ret != AVERROR_INVALIDDATA) return ret;
    for (;;) {
        ret = avcodec_receive_frame(j->adec, j->frame);
        int draining = ret == AVERROR_EOF;
        if (ret < 0 && !draining) break;
        AVFrame *out = j->aframe;
        out->format = j->aenc->sample_fmt;
        out->sample_rate = j->aenc->sample_rate;
        av_channel_layout_copy(&out->ch_layout, &j->aenc->ch_layout);
        ret = swr_convert_frame(j->swr, out, draining ? NULL : j->frame);
        av_frame_unref(j->frame);
        if (ret >= 0 && out->nb_samples > 0) {
            ret = av_audio_fifo_write(j->fifo, (void **) out->data, out->nb_samples);
        }
        av_frame_unref(out);
        if (ret < 0) return ret;
        if (draining) return drain_audio_fifo(j, 1);
        if ((ret = drain_audio_fifo(j, 0)) < 0) return ret;
    }
    return ret == AVERROR(EAGAIN) ? 0 : ret;
}

static int transcode(Job *j, int target_short, int rotation, int crf, const char *encoder,
                     const char *preset, const char *audio_mode, int audio_kbps) {
    report(j, 0, "open input");
    j->in_pb = open_fd_io(&j->in_fd, 0);
    j->ic = avformat_alloc_context();
    if (!j->in_pb || !j->ic) return ERR_OPEN_INPUT;
    j->ic->pb = j->in_pb;
    if (avformat_open_input(&j->ic, NULL, NULL, NULL) < 0 || avformat_find_stream_info(j->ic, NULL) < 0) {
        return ERR_OPEN_INPUT;
    }
    int video = av_find_best_stream(j->ic, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (video < 0) return ERR_NO_VIDEO;
    j->vin = j->ic->streams[video];
    for (unsigned i = 0; i < j->ic->nb_streams && !j->ain; i++) {
        if (j->ic->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) j->ain = j->ic->streams[i];
    }

    report(j, 0, "prepare output");
    j->out_pb = open_fd_io(&j->out_fd, 1);
    if (!j->out_pb || avformat_alloc_output_context2(&j->oc, NULL, "mp4", NULL) < 0) return ERR_OUTPUT;
    j->oc->pb = j->out_pb;
    j->frame = av_frame_alloc();
    j->pkt = av_packet_alloc();
    j->opkt = av_packet_alloc();
    if (!j->frame || !j->pkt || !j->opkt) return ERR_OUTPUT;
    int ret = setup_video(j, target_short, rotation, crf, encoder, preset);
    if (ret == 0) ret = setup_audio(j, audio_mode, audio_kbps);
    if (ret != 0) return ret;
    if (avformat_write_header(j->oc, NULL) < 0) return ERR_OUTPUT;

    report(j, 0, "start transcode");
    while ((ret = av_read_frame(j->ic, j->pkt)) >= 0) {
        if (atomic_load(&cancel_requested)) {
            av_packet_unref(j->pkt);
            report(j, j->percent, "canceled");
            return ERR_CANCELED;
        }
        if (j->pkt->stream_index == j->vin->index) {
            ret = video_packet(j, j->pkt);
        } else if (j->aout && j->pkt->stream_index == j->ain->index) {
            ret = audio_packet(j, j->pkt);
        } else {
            ret = 0;
        }
        av_packet_unref(j->pkt);
        if (ret < 0) return ERR_TRANSCODE;
    }
    if (ret != AVERROR_EOF) return ERR_TRANSCODE;

    if (video_packet(j, NULL) < 0 || encode_write(j, j->venc, j->vout, NULL) < 0
        || (j->aout && audio_packet(j, NULL) < 0) || av_write_trailer(j->oc) < 0) {
        return ERR_TRANSCODE;
    }
    report(j, 100, "done");
    return 0;
}

static void free_job(Job *j) {
    avcodec_free_context(&j->vdec);
    avcodec_free_context(&j->venc);
    avcodec_free_context(&j->adec);
    avcodec_free_context(&j->aenc);
    sws_freeContext(j->sws);
    swr_free(&j->swr);
    if (j->fifo) av_audio_fifo_free(j->fifo);
    av_frame_free(&j->frame);
    av_frame_free(&j->scaled);
    av_frame_free(&j->aframe);
    av_packet_free(&j->pkt);
    av_packet_free(&j->opkt);
    avformat_close_input(&j->ic);
    avformat_free_context(j->oc);
    close_fd_io(&j->in_pb);
    close_fd_io(&j->out_pb);
}

JNIEXPORT jint JNICALL
Java_com_vallavel_kcompressor_NativeCompressor_compressFd(
        JNIEnv *env, jclass clazz, jint input_fd, jint output_fd, jint target_short_side,
        jint rotation_degrees, jint crf, jstring encoder_name, jstring preset, jstring audio_mode,
        jint audio_bitrate_kbps, jobject callback) {
    atomic_store(&cancel_requested, 0);
    av_log_set_level(AV_LOG_ERROR);

    Job job = {0};
    job.env = env;
    job.callback = callback;
    job.on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
                                          "onProgress", "(ILjava/lang/String;)V");
    job.in_fd = input_fd;
    job.out_fd = output_fd;

    const char *encoder = (*env)->GetStringUTFChars(env, encoder_name, NULL);
    const char *preset_name = (*env)->GetStringUTFChars(env, preset, NULL);
    const char *mode = (*env)->GetStringUTFChars(env, audio_mode, NULL);
    int code = transcode(&job, target_short_side, rotation_degrees, crf, encoder, preset_name, mode,
                         audio_bitrate_kbps);
    (*env)->ReleaseStringUTFChars(env, encoder_name, encoder);
    (*env)->ReleaseStringUTFChars(env, preset, preset_name);
    (*env)->ReleaseStringUTFChars(env, audio_mode, mode);
    free_job(&job);
    return code;
}

JNIEXPORT void JNICALL
Java_com_vallavel_kcompressor_NativeCompressor_cancelCurrentJob(JNIEnv *env, jclass clazz) {
    atomic_store(&cancel_requested, 1);
}
